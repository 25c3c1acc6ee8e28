/*
 * Shows a title-less pick list whose rows are the given keys, marking the one matching
 * defaultValue. Tapping a row writes its key into the target view, or, with no view, sends it to
 * the Explorer activity, then refreshes the check marks and dismisses. The key and value lists are
 * static and are replaced whenever a dialog is built with init true, so each dialog keeps the
 * lists that were current when createDialog ran.
 */
package com.syrerel.rice.comm;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syrerel.rice.AdmsApp;
import com.syrerel.rice.Explorer;
import com.syrerel.rice.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AdmsDialog extends Dialog { 
	Context c=null; 
	ListView lv=null; 
	View v=null;
	public int  curIndex=-1;
	String title="";
	int img=-1;
	String defaultValue="";
	static int num = 0;
	static List<String> value=null;
	static List<String> key=null;
	HashMap<String,List<String>> map=new HashMap<String,List<String>>();
	String id_2 = "";
	
	public AdmsDialog(Context context,boolean init){
		super(context);
		if(init)
		{
			key=new ArrayList<String>();
			value=new ArrayList<String>();
			this.v=null;
		}
	}
	/**
	 * Options with an empty key are skipped; keys needs at least as many entries as values, and
	 * the fields must be set before createDialog reads them.
	 */
	public AdmsDialog(Context context,String[] keys,String[] values,View v,String t,int img,String defaultValue,String id){
		this(context,true); 
		for (int i = 0; i < values.length; i++) 
		{
			if(!"".equals(keys[i]))
			{
				addOption(keys[i], values[i]);
			}
		}
		this.c= context; 
		this.title=t;
		this.img=img;
		this.defaultValue=defaultValue;
		this.v=v;
		this.id_2 = id;
		createDialog();
	}
	protected void addOption(String key,String value){
		this.key.add(key);
		this.value.add(value);
	}
	
	/**
	 * An empty or null default selects row 0; a default matching no key leaves curIndex unchanged,
	 * -1 on a new dialog, so no row starts checked.
	 */
	protected int getIndex(String defaultValue){
		if("".equals(defaultValue)||defaultValue==null){
			curIndex=0;
		}else {
			for(int i=0;i<key.size();i++){
				if(defaultValue.equals(key.get(i))){
					curIndex=i;
					break;
				}
			}
		}
		return curIndex;
	}
	
	protected void createDialog(){
		super.requestWindowFeature(Window.FEATURE_NO_TITLE);
		int index=getIndex(defaultValue);
		num++;
		
			LayoutInflater li = LayoutInflater.from(c);
			View v = li.inflate(R.layout.adms_dialog, null);
			RelativeLayout rl=(RelativeLayout) v.findViewById(R.id.dialog);
			// Height is 80 px per option plus two more, capped at 80% of screen height: 5 options
			// give 560, but 20 options on a 1280 px screen give 1024.
			rl.getLayoutParams().height=(int)((2+key.size())*80>AdmsApp.SCREEN_HEIGHT*0.8?AdmsApp.SCREEN_HEIGHT*0.8:(2+key.size())*80);
			rl.getLayoutParams().width=(int)(AdmsApp.SCREEN_WIDTH*0.8);
			TextView tv=(TextView) v.findViewById(R.id.biaoti);
			tv.setText(title);
			if(img!=-1){
				ImageView iv=(ImageView) v.findViewById(R.id.bt_img);
				
				// Any img other than -1 shows the same fixed icon.
				iv.setImageResource(R.drawable.icon);
			}
			lv=(ListView) v.findViewById(R.id.item);
			final AdmsDialogListAdapter ala=new AdmsDialogListAdapter(c,key,value,index);
			lv.setAdapter(ala);
			lv.setSelector(R.drawable.over);
			lv.setDivider(this.c.getResources().getDrawable(R.drawable.tb_line)); 
			map.put("keys"+num, key);
			map.put("values"+num, value);
			final List<String> list_key=map.get("keys"+num);
			final List<String> list_value=map.get("values"+num);
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				 @Override
				public void onItemClick(AdapterView<?> parent, View view, int position,
						long id) {
					setValue(list_key.get(position), list_value.get(position)); 
					
					// setImg finds the check images by the "img"+position tags the adapter sets,
					// so only rows currently laid out are updated.
					setImg(parent,list_key,position);
					
					closeDialog();
					ala.currentPosition=position;
				}
			});
					
			Button b2=(Button) v.findViewById(R.id.b2);
			b2.setOnTouchListener(new View.OnTouchListener(){

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					closeDialog();
					// Closes on the first touch event that reaches the button; returning false
					// lets the button still handle it.
					return false;
				}
				
			});
			
			addContentView(v, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT)); 
		
	}
	
	protected void setImg(View v, List<String> list_key, int p) {
		for(int i=0;i<list_key.size();i++){
			if(v.findViewWithTag("img"+i)!=null){
				if(i==p){
					v.findViewWithTag("img"+i).setBackgroundResource(R.drawable.check_over);
				}else{
					v.findViewWithTag("img"+i).setBackgroundResource(R.drawable.check);
				}
			}
		}
	}
		protected void setValue(String key,String value2) {
			setValue(key);
		}
		
		protected void setValue(String key) {
			if(v instanceof TextView) {
				TextView ted=(TextView) v;
				ted.setText(key);
			}
			// An EditText is also a TextView, so it passes both checks and is set twice with the
			// same key.
			if(v instanceof EditText) {
				EditText ted=(EditText) v;
				ted.setText(key);
			}
			if(v == null) {
				// With no target view, a non-empty id runs showDialog(id, key) in the page;
				// otherwise the key goes to the browser callback, and both casts require the
				// context to be an Explorer.
				if(!"".equals(id_2)) {
					String js = "showDialog(\"" + id_2 + "\",\"" + key
					+ "\")";
					((Explorer)c).execJs(js);
				}
				else {
					((Explorer)c).browser.callBack(key);
				}
			}
		}
		public void closeDialog(){
			// Resets the shared counter that createDialog increments to build map keys.
			num=0;
			this.dismiss();
		}
	}
