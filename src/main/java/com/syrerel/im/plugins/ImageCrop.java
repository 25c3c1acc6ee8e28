/*
 * Activity that previews the image named by the "path" extra, lets the user compress it
 * repeatedly, and returns the chosen path as its result. onCreate records the screen size into
 * static fields. init then loads the file, shows its size, and displays a bitmap downsampled to
 * that screen size. Each compress press halves num, writes a compressed copy of the current bitmap
 * to one temp file, and reloads from that file. Sending returns whichever path was loaded last.
 */
package com.syrerel.im.plugins;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrerel.im.view.ChatView;
import com.syrerel.rice.R;
import com.syrerel.rice.plugins.Apath;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ImageCrop extends Activity {
	
	/**
	 * These static fields are overwritten with the display's pixel size on every onCreate and are
	 * shared by all instances.
	 */
	public static int PHONE_WIDTH = 0;
	public static int PHONE_HEIGHT = 0;
	public static String PHONE_NUM = "";
	public static int HIDE_WIDTH = 400;
	public static int HIDE_WIDTH_BASE = 90;
	private Bitmap mBitmap;
	private ImageView mImageView;
	
	TextView tv=null;
	String saveFileName=null;
	
	/**
	 * The value passed to ImageUtil.compressImage. It falls with each press: 160, 80, 40, 20, 10,
	 * 5, then 2, and stays at 2.
	 */
	int num=160;
	
	String file_path="";
	boolean ispl=false;
	String tempfile="";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.crop_view);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		PHONE_WIDTH = dm.widthPixels;
		PHONE_HEIGHT = dm.heightPixels;
		String path = getIntent().getStringExtra("path");
		// The name is fixed once per activity, so every compress press overwrites the same temp
		// file.
		tempfile=Apath.getCameraor()+"temp_"+new SimpleDateFormat("yyyyMMddHHmmss").format(new Date())+".jpg";
		// Without a path the activity closes at once, before any result is set.
		if(path==null){
			finish();
			return;
		}
		init(path);
		Button ys=(Button)findViewById(R.id.ys);
		
		
		//压缩
		ys.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Integer halving: 5/2 gives 2, and 2/2 gives 1, which the floor raises back to 2.
				num=num/2;
				if(num<2){
					num=2;
				}
				// Compresses the bitmap already in memory. After the first press, that bitmap is
				// the screen-sized decode of the previous temp file.
				ImageUtil.compressImage(mBitmap,tempfile, num);
		    	init(tempfile);

			}
		});

		
		Button qx = (Button) findViewById(R.id.chat_back);
		qx.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		
		

		//发送
		Button fs=(Button)findViewById(R.id.fs);
		fs.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				fs();
			}
			
		});

	}
	/**
	 * Makes path the result path and recycles the old bitmap before decoding the new one. The
	 * views are looked up only once. Errors are printed and stop the rest of the update.
	 */
	private void init(String path){
		file_path=path;
		if (mBitmap != null && !mBitmap.isRecycled()) {
			mBitmap.recycle();
			System.gc();
		}	
		File file  = new File(path);
    	FileUtil fu = new FileUtil();	
		String filesize;
		try {
			filesize = fu.FormetFileSize(fu.getFileSizes(file));
	    	if(tv==null){
	    		tv  = (TextView)findViewById(R.id.size);
	    	}
	    	if(mImageView==null){
	    		mImageView  = (ImageView)findViewById(R.id.img);	    		
	    	}
	      	tv.setText(filesize);
		    mBitmap = readBitmapAutoSize(path,PHONE_WIDTH,PHONE_HEIGHT);
			mImageView.setImageBitmap(mBitmap);
			// A fresh touch listener is attached on each load, replacing the previous one.
			mImageView.setOnTouchListener(new AdmsImageTouchListener());
			
		} catch (Exception e) {
			e.printStackTrace();
		}    
		
	}
	
	/**
	 * Returns file_path in "resultPath" with RESULT_OK; this is the original path or, after
	 * compression, the temp file.
	 */
	private void fs(){
	Intent aintent = new Intent(this,ChatView.class);
	aintent.putExtra("resultPath", file_path);
    setResult(RESULT_OK, aintent);
    finish();
	}
	
	
	
	  /**
	   * Decodes with the options from setBitmapOption; returns null if the file cannot be opened
	   * or decoded.
	   */
	  public Bitmap readBitmapAutoSize(String filePath, int outWidth, int outHeight) {  
	        FileInputStream fs = null;  
	        BufferedInputStream bs = null;
	        Bitmap bitmap=null;
	        try {  
	            fs = new FileInputStream(filePath);
	            bs = new BufferedInputStream(fs);  
	            BitmapFactory.Options options = setBitmapOption(filePath,outWidth,outHeight);  
	            bitmap =BitmapFactory.decodeStream(bs, null, options);  
	        } catch (Exception e) {  
	            e.printStackTrace();  
	        }finally{
	        	try {
		        	if(bs!=null){
		        		bs.close();
		        	}
		        	if(fs!=null){
		        		fs.close();
		        	}
				} catch (Exception e) {
		            e.printStackTrace(); 
				}  
	        }
	        return bitmap;  
	    } 
	  
	  
	/**
	 * First decodes only the bounds to learn the image size, falling back to decodeFile if the
	 * stream fails. It then turns the same options into real decode settings.
	 */
	private BitmapFactory.Options setBitmapOption(String file, int width,  int height) {  
	        BitmapFactory.Options opt = new BitmapFactory.Options();
	        opt.inJustDecodeBounds = true;
	        opt.inTargetDensity = getResources().getDisplayMetrics().densityDpi;
	        opt.inScaled = true;
	        FileInputStream fs = null;  
	        BufferedInputStream bs = null;  
	        try {  
	            fs = new FileInputStream(new File(file));  
	            bs = new BufferedInputStream(fs);  
	            BitmapFactory.decodeStream(bs, null, opt);  
	        } catch (Exception e) {  
	            BitmapFactory.decodeFile(file, opt);  
	        }finally{
	        	try {
		        	if(bs!=null){
		        		bs.close();
		        	}
		        	if(fs!=null){
		        		fs.close();
		        	}
				} catch (Exception e) {
				}  
	        }
	          
	        
	        int outWidth = opt.outWidth;  
	        int outHeight = opt.outHeight;  
	        opt.inDither = false;  
	        opt.inPreferredConfig = Bitmap.Config.RGB_565;  
	        opt.inSampleSize = 1;  
	        if ((outWidth != 0) && (outHeight != 0) && (width != 0) && (height != 0)) {  
	            // Averages the two integer ratios. For example, a 4000x3000 image on a 1080x1920
	            // screen gives (3+1)/2 = 2. An image smaller than the screen gives 0, which
	            // BitmapFactory treats as 1.
	            int sampleSize = (outWidth / width + outHeight / height) / 2;  
	            opt.inSampleSize = sampleSize;  
	        }  
	        // Reset so the returned options decode pixels instead of only bounds.
	        opt.inJustDecodeBounds = false;
	          
	        return opt;  
	    }  
	  
	
	
	
	
	@Override
	public boolean onKeyDown(int keyCoder, KeyEvent event) {
		if (keyCoder == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			finish();
		}
		return true;
	}
	@Override
	protected void onDestroy() {
	    super.onDestroy();
	    if (mBitmap != null && !mBitmap.isRecycled()) {
	    	mBitmap.recycle();
	    	mBitmap=null;
	    	System.gc();
	    }
	}
}
