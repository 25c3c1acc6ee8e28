/*
 * Supplies the rows of AdmsDialog's list: each row shows one key and tags its check image
 * "img"+position so the dialog can find it after a tap. Only the row at currentPosition is drawn
 * checked, and getItem and getItemId return fixed placeholders.
 */
package com.syrerel.rice.comm;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syrerel.rice.R;

import java.util.List;

public  class AdmsDialogListAdapter extends BaseAdapter{ 

		 Context c=null;
		 RelativeLayout rl=null;
		 List<String> value=null;
		 List<String> key=null;
		 protected int currentPosition;
		 public AdmsDialogListAdapter(Context c,
			List<String> font,List<String> value,int index){
			this.c=c;
			this.key=font;
			this.value=value;
			// An index of -1 leaves every row unchecked.
			this.currentPosition=index;
		}

		@Override
		public int getCount() 
		{
			return key.size();
		}

		@Override
		public Object getItem(int arg0) 
		{
			return null;
		}

		@Override
		public long getItemId(int arg0) 
		{
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
				LayoutInflater li = LayoutInflater.from(c);
				// convertView is ignored, so every call inflates a new row; rows not at
				// currentPosition keep the layout's default image background.
				View v = li.inflate(R.layout.adms_dialog_list, null);
				ImageView iv=(ImageView) v.findViewById(R.id.img);
				rl=(RelativeLayout) v.findViewById(R.id.list);
				iv.setTag("img"+position);
				if(position==currentPosition){
					iv.setBackgroundResource(R.drawable.check_over);
				}
				
				TextView tv=(TextView) v.findViewById(R.id.item);
				tv.setText(key.get(position));				
				return v;
		}
		
		
}
