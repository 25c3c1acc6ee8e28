/*
 * Activity for picking a file from external storage. It lists one directory at a time, filters
 * entries by the text typed in et, and on a confirmed file click returns the file's absolute path
 * as the "resultPath" extra with RESULT_OK. getFiles reads a directory into the name lists and hm;
 * initDate then builds list with sorted directories before sorted files; MyAdapter draws each row
 * by looking its name up in hm. Clicking a directory, pressing the up button, or pressing a key
 * while up is visible calls initDate with a new path, and currentPath, pdir and root carry the
 * position between calls.
 */
package com.syrerel.im.plugins;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.syrerel.im.view.ChatView;
import com.syrerel.rice.R;
import com.syrerel.rice.comm.BaseActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 *文件管理器插件
 */
public class AdmsFileManager extends BaseActivity {
	
	/**
	 * Names of the matching subdirectories and files from the last getFiles call; initDate copies
	 * them into list.
	 */
	private List<String> dlist   = new ArrayList<String>();
	private List<String> flist   = new ArrayList<String>();
	private String[] list        = null;
	/**
	 * Maps each listed file name to its AdmsFile; names are unique within one directory, so the
	 * map covers every row.
	 */
	private HashMap  hm          = new HashMap();
	private ListView lv          = null;
	private MyAdapter adapter	 = null;
	/**
	 * Parent of the current directory, set only when the current directory is not root; the up
	 * button and key presses load it.
	 */
	private String pdir          = "";
	/**
	 * Set only when initDate receives an empty path, so it holds the starting directory; reaching
	 * it hides the up button.
	 */
	private String root          = "";
	
	private String currentPath   = "";
	private String resultPath    = "";
	
	private Button up            = null;
	private TextView title       = null;
	private EditText et  		 = null;
	private AlertDialog.Builder dlog = null;
	
	boolean ispl = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.filemanager_view);
		ispl = getIntent().getBooleanExtra("ispl",false);
		dlog = new AlertDialog.Builder(this);
		DialogInterface.OnClickListener cancel = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		};
		
		DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				toReturn(dialog);
			}
		};
		
		dlog.setIcon(getResources().getDrawable(R.drawable.icon));
		dlog.setTitle("选择文件");
		dlog.setMessage("是否选择此文件？");
		dlog.setNegativeButton("取消", cancel);
		dlog.setPositiveButton("确认", ok);
		Button qx = (Button) findViewById(R.id.chat_back);
		qx.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		title    = (TextView) findViewById(R.id.chat_name);
		et       = (EditText) findViewById(R.id.edit);
		et.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
               
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Every edit reloads the current directory with the new filter; clearing et with
				// setText also lands here, which causes an extra reload.
				initDate(currentPath);
			}
		});
		
		up		 = (Button) findViewById(R.id.up);
		up.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing the filter first reloads the current directory, and then the parent is
				// loaded unfiltered.
				et.setText("");
				initDate(pdir);
			}
		});
		// An empty path makes initDate use the external storage directory and store it as root.
		initDate("");
		hideKeyPad();
	}
	/**
	 * 隐藏软键盘
	 */
	private void hideKeyPad(){
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
	}
	
	/**
	 * 初始化
	 * 
	 */
	public void initDate(String spath){
		
		if("".equals(spath)){
			if(Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)){
				spath = Environment.getExternalStorageDirectory().getPath();
			}
			root  = spath;
		}
		getFiles(spath);
		// Example: directories "b" and "A" and files "z.txt" and "a.txt" give list A, b, a.txt,
		// z.txt, because each group is sorted ignoring case and files start at index dlist.size().
		list = new String[dlist.size()+flist.size()];
		String[] temp = new String[dlist.size()];
		int i = 0;
		for(; i<temp.length; i++){
			temp[i] = dlist.get(i);
		}
		Arrays.sort(temp,String.CASE_INSENSITIVE_ORDER);  
	    for(i = 0; i<temp.length; i++){  
	    	list[i] = temp[i]; 
	    }  
	    temp = new String[flist.size()];
	    for(i = 0; i<temp.length; i++){
			temp[i] = flist.get(i);
		}
	    Arrays.sort(temp,String.CASE_INSENSITIVE_ORDER);  
	    System.arraycopy(temp, 0, list, dlist.size(), temp.length);
		
	    // The list view and adapter are built only once; later calls just notify, because the
	    // adapter reads the replaced list field directly.
	    if(lv == null){
	    	lv      = (ListView) findViewById(R.id.listview);
	    	adapter = new MyAdapter(this);
	    	lv.setAdapter(adapter);
	    	lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					hideKeyPad();
					// Positions index list, whose names are the keys of hm, so list and hm must
					// come from the same getFiles call.
					AdmsFile af = (AdmsFile)hm.get(list[position]);
					if("true".equals(af.isfile)){
						resultPath = af.getFilepath();
						dlog.show();
					}else{
						// Loads the chosen directory before clearing the filter, so the reload
						// triggered by setText lists that new directory unfiltered.
						initDate(af.getFilepath());
						et.setText("");
					}
				}
			});
	    }else{
	    	adapter.notifyDataSetChanged();
	    }
	}
	
	private class MyAdapter extends BaseAdapter{

		Context ctx;
		public MyAdapter(Context context){
			ctx = context;
		}
		@Override
		public int getCount() {
			return list.length;
		}

		@Override
		public Object getItem(int position) {
			return list[position];
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
		/**
		 * One Holder field is shared by all calls; each getView reassigns it before using it.
		 */
		Holder holder;
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null){
				holder = new Holder();
				convertView = LayoutInflater.from(ctx).inflate(R.layout.file_item, null);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.time = (TextView) convertView.findViewById(R.id.time);
				holder.size = (TextView) convertView.findViewById(R.id.size);
				holder.child = (TextView) convertView.findViewById(R.id.child);
				holder.img = (ImageView) convertView.findViewById(R.id.img);
				convertView.setTag(holder);
			}else{
				holder = (Holder) convertView.getTag();
			}
			AdmsFile af = (AdmsFile) hm.get(list[position]);
			// A name with no entry in hm leaves the recycled row's old text in place.
			if(af != null){
				holder.name.setText(af.getFilename());
				holder.time.setText(af.getTime());
				if("true".equals(af.getIsfile())){
					holder.size.setText(af.getSize());
					holder.child.setText("");
					holder.img.setBackgroundResource(R.drawable.file);
				}else{
					holder.size.setText("");
					holder.child.setText(af.getChlid());
					holder.img.setBackgroundResource(R.drawable.folder);
				}
			}
			return convertView;
		}
		
		class Holder{
			TextView name;
			TextView size;
			TextView time;
			TextView child;
			ImageView img;
		}
		
	}
	
	/**
	 * 根据路径读取列表
	 */
	public void getFiles(String spath){
		// Resetting resultPath means a selection made in an earlier directory is not kept after
		// navigating.
		dlist.clear();
		flist.clear();
		hm.clear();
		resultPath="";
		currentPath = spath;
		try {
			File file = new File(spath);
			FileUtil fu=new FileUtil();
			String search = et.getText().toString();
			if(file.exists()){
				// At root the title is fixed; elsewhere it is the last path segment, so "/a/DCIM"
				// shows "DCIM".
				if(!spath.equals(root)){
					pdir   = file.getParent();
					up.setVisibility(View.VISIBLE);
					title.setText(spath.substring(spath.lastIndexOf("/")+1,spath.length()));
				}else{
					up.setVisibility(View.GONE);
					title.setText("存储卡");
				}
				
				if(file.isDirectory()){
					File[] files = file.listFiles();
					if(files != null){
						AdmsFile af;
						for(File f : files){
							af = new AdmsFile();
							// Case-insensitive substring match; an empty search text matches every
							// entry, because indexOf of an empty string is 0.
							if(f.getName().toLowerCase().indexOf(search.toLowerCase())>=0){
								if(f.isFile()){
									af.setChlid("");
									af.setIsfile("true");
									af.setSize(fu.FormetFileSize(fu.getFileSizes(f)));							
									flist.add(f.getName());
								}else{
									File[] ff = f.listFiles();
									// The child count is shown only when the directory can be
									// listed and is not empty.
									if(ff != null && ff.length != 0){
										af.setChlid(""+ff.length);
									}else{
										af.setChlid("");
									}
									af.setIsfile("false");
									af.setSize("");
									dlist.add(f.getName());
								}
								
								af.setFilename(f.getName());
								af.setFilepath(f.getAbsolutePath());
								af.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(f.lastModified())));
								hm.put(f.getName(), af);
							}
					    }
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 返回结果集
	 */
	private void toReturn(DialogInterface dia){
		dia.dismiss();
		// The intent serves only to carry resultPath back to the caller of this activity.
		Intent aintent = new Intent(this, ChatView.class);
		aintent.putExtra("resultPath", resultPath);
		setResult(RESULT_OK, aintent);
		finish();
	}
	
	@Override
	public boolean onKeyDown(int keyCoder, KeyEvent event) {
		if(up.getVisibility()==View.VISIBLE){
			et.setText("");
			initDate(pdir);
		}else if(keyCoder==KeyEvent.KEYCODE_BACK&&event.getRepeatCount()==0){
			finish();				
		}
		return true;
	}
}
