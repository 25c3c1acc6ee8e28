/*
 * Activity that lists choices taken from two string-array resources named in the intent, checks
 * the row whose value equals DefValue, and returns the chosen value. Each row's image carries its
 * value as a tag. Tapping an image stores that value and exits. The left button and Back also
 * exit, but keep the current value. Exit always returns the result under "Value", with requestCode
 * used as the result code.
 */
package com.syrerel.rice;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SetOptions extends Activity {
	/**
	 * mKeys and mValue are parallel by index, so mValue needs at least as many entries as mKeys.
	 */
	private String mKeys[] = new String[0];
	private String mValue[] = new String[0];
	private LinearLayout mLayout = null;
	private String defValue = "";
	private int requestCode = 0; 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.setoptions);
		
		Button leftBtn = (Button) this.findViewById(R.id.bar_button_left);
		leftBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Exit();
			}
		});
		leftBtn.setText(R.string.sys_set);
		leftBtn.setVisibility(View.VISIBLE);
		
		Intent intent = this.getIntent();
		TextView title = (TextView) this.findViewById(R.id.titlebar_txt);
		title.setText(intent.getStringExtra("Title"));
		
		mLayout = (LinearLayout) findViewById(R.id.optionslayout);
		
		// The -1 default is not a valid resource id, so the Keys and Values extras are required.
		mKeys = getResources().getStringArray(intent.getIntExtra("Keys",-1));
		mValue = getResources().getStringArray(intent.getIntExtra("Values",-1));
		// The extra is read under exactly this key spelling, and the caller must use the same one.
		requestCode = intent.getIntExtra("Reqeustcode", 0); 
		defValue = intent.getStringExtra("DefValue");
		
		for (int i=0;i<mKeys.length;i++){
			LayoutInflater li = LayoutInflater.from(this);
			View mView = li.inflate(R.layout.setoptionsitem, null);
			TextView mTile = (TextView) mView.findViewById(R.id.option_item_title);
			mTile.setText(mKeys[i]);
			ImageView mImage = (ImageView) mView.findViewById(R.id.option_item_image);
			mImage.setTag(mValue[i]);
			mImage.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					optionsClick((ImageView) v);
				}
			});
			mLayout.addView(mView);
			// Dividers go only between rows. For example, three keys produce rows, dividers and
			// rows in the pattern row, line, row, line, row.
			if (i<(mKeys.length-1)){
				mLayout.addView(getLine());
			}
			
			// If DefValue was not passed, defValue is null and equals never matches, so no row
			// starts checked.
			if (mValue[i].equals(defValue)) mImage.setImageResource(R.drawable.checkbox_on);
		}
	}
	
	private void optionsClick(ImageView items){
		defValue = (String) items.getTag();
		Exit();
	}
	
	private View getLine(){
		View mline = new View(this);
		// A plain view, the full width of the parent and 5 pixels high, used as a gap between
		// rows.
		mline.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,5));
		return mline;
	}
	
	private void Exit(){
		Intent data = new Intent();
		data.putExtra("Value", this.defValue);
		// The caller receives requestCode as the result code, not RESULT_OK.
		setResult(requestCode,data); 
		AdmsApp.exitActivity(this);
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean retValue = false;
		switch (keyCode) {
		// Back is routed through Exit so a result is always set before leaving.
		case KeyEvent.KEYCODE_BACK: {
			Exit();
			break;
		}
		default: {
			retValue = super.onKeyDown(keyCode, event);
		}
		}
		return retValue;
	}
	
	public void onDestroy(){
		super.onDestroy();
	}
}
