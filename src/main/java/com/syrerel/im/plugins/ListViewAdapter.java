/*
 * Adapts a Vector of Person to a list in which TYPE_NUMBER_PY entries are index headers and all
 * others are member rows. Every row uses the cyxx_index layout and toggles between its header and
 * item sections. Headers are disabled so they cannot be selected. Member rows add a role tag from
 * getCzgx and a photo from Imagers.getUserPhoto keyed by jid.
 */
package com.syrerel.im.plugins;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrerel.rice.R;

import java.util.Vector;

public class ListViewAdapter extends BaseAdapter {
	private class ViewHolder {
		private ImageView itemImg;
		private TextView itemTv;
		private TextView indexTv;
	}

	private Context context;
	/**
	 * The Vector passed in is kept, not copied, so the owner's changes show after
	 * notifyDataSetChanged.
	 */
	private Vector<Person> list;

	public ListViewAdapter(Context context, Vector<Person> list) {
		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.elementAt(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids change when entries shift.
		return position;
	}

	@Override
	public boolean isEnabled(int position) {
		int type = list.elementAt(position).getType();
		// 如果是标题栏则不可用
		if (type == Person.TYPE_NUMBER_PY) {
			return false;
		} else {
			return super.isEnabled(position);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int item = list.elementAt(position).getType();
		if(convertView==null){
		  // A recycled view may come from either row kind, so both sections' visibility is set on
		  // every call.
		  convertView = LayoutInflater.from(context).inflate(R.layout.cyxx_index, null);
		}
		if (item == Person.TYPE_NUMBER_PY) {
			convertView.findViewById(R.id.itemTvs).setVisibility(View.GONE);
			convertView.findViewById(R.id.indexTvs).setVisibility(View.VISIBLE);
			((TextView)convertView.findViewById(R.id.indexTv)).setText(list.get(position).getName());
		} else {
			convertView.findViewById(R.id.itemTvs).setVisibility(View.VISIBLE);
			convertView.findViewById(R.id.indexTvs).setVisibility(View.GONE);
			// Non-header rows must have czgx set, because equals is called on it directly.
			if(list.get(position).getCzgx().equals("owner")){
				((TextView)convertView.findViewById(R.id.itemTv)).setText(list.get(position).getName() + " [ 创建人 ]");
			}else if(list.get(position).getCzgx().equals("admin")){
				((TextView)convertView.findViewById(R.id.itemTv)).setText(list.get(position).getName() + " [ 管理员 ]");
			}else{
				((TextView)convertView.findViewById(R.id.itemTv)).setText(list.get(position).getName());
			}
			((ImageView)convertView.findViewById(R.id.txl_img)).setBackgroundDrawable(new BitmapDrawable(Imagers.getUserPhoto(list.get(position).getjid(),context.getResources())));
		}
		return convertView;
	}
}
