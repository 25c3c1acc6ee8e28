/*
 * Lets the user crop an image file passed in the "path" extra and hand the result back to the
 * caller. onCreate finishes at once when the extra is missing. Otherwise init decodes the file
 * scaled to the screen size through readBitmapAutoSize and setBitmapOption, shows it in the crop
 * view and starts a CropImage on it. Each crop press writes the cropped bitmap to a temp file and
 * runs init again on that file, so file_path names the image last loaded, which returnResult sends
 * back. The one mBitmap is recycled before each reload and on destroy.
 */
package com.syrerel.im.view;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.syrerel.im.ImDesk;
import com.syrerel.im.plugins.CropImage;
import com.syrerel.im.plugins.CropImageView;
import com.syrerel.im.plugins.FileUtil;
import com.syrerel.im.plugins.ImageUtil;
import com.syrerel.rice.AdmsApp;
import com.syrerel.rice.R;
import com.syrerel.rice.comm.BaseActivity;
import com.syrerel.rice.plugins.Apath;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;

public class ImageCut extends BaseActivity {
	/**
	 * Bitmap now shown and cropped; it is recycled and replaced on each init.
	 */
	private Bitmap mBitmap;
	private CropImage mCrop;
	private CropImageView mImageView;
	TextView tv = null;
	String saveFileName=null;
	int num= 200;
	/**
	 * Path of the image last loaded; it is returned as resultPath.
	 */
	String file_path="";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.cut_view);
		String path = this.getIntent().getStringExtra("path");
		if(path==null){
			finish();
			return;
		}
	
		init(path);
	
		Button ys = (Button) findViewById(R.id.ys);
		ys.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Each crop is saved over the same usertemp.jpg in the user's folder and then
				// reloaded, so a further crop applies to the already-cropped image.
				String tempfile=Apath.getIm("hand")+"/"+AdmsApp.mApp.getUserId_2()+"/usertemp.jpg";
				ImageUtil.CutBitmap(mCrop.cropAndSave(mBitmap),tempfile);
				init(tempfile);
			}
		});
		
		Button qx = (Button) findViewById(R.id.chat_back);
		qx.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		Button fs = (Button) findViewById(R.id.fs);
		fs.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				returnResult();
			}
		});
	
	}

	/**
	 * Recycles the old bitmap before decoding the new one, so two full bitmaps are not held at
	 * once; the views are looked up once and reused. A failure in any step is only printed, and
	 * the screen keeps whatever was set before it.
	 */
	private void init(String path) {
		this.file_path=path;
		if(mBitmap!=null && !mBitmap.isRecycled()){
			mBitmap.recycle();
			System.gc();
		}
		File file = new File(path);
		FileUtil fu = new FileUtil();
		try {
			String filesize = fu.FormetFileSize(fu.getFileSizes(file));
			if(tv==null){
				tv = (TextView) findViewById(R.id.size);
			}
			if(mImageView==null){
				mImageView = (CropImageView) findViewById(R.id.img);
			}
			tv.setText(filesize);
			mBitmap = readBitmapAutoSize(path, ImDesk.PHONE_WIDTH, ImDesk.PHONE_HEIGHT);
			mImageView.setImageBitmap(mBitmap);
			mImageView.setImageBitmapResetBase(mBitmap, true);
			mCrop = new CropImage(this, mImageView);
			mCrop.crop(mBitmap);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * The Intent targets Gyxx but serves only as result data; if no crop was done, resultPath is
	 * still the original path.
	 */
	private void returnResult() {
		Intent aintent = new Intent(this, Gyxx.class);
		aintent.putExtra("resultPath", this.file_path);
		this.setResult(RESULT_OK, aintent);
		this.finish();
	}
	
	
	/**
	 * The file is opened once for the bounds pass inside setBitmapOption and again here for the
	 * real decode; null is returned if decoding fails or runs out of memory.
	 */
	public Bitmap readBitmapAutoSize(String filePath, int outWidth,
			int outHeight) {
		Bitmap bitmap = null;
		FileInputStream fileStream = null;
		BufferedInputStream bufferedStream = null;
		try {
			fileStream = new FileInputStream(filePath);
			bufferedStream = new BufferedInputStream(fileStream);
			BitmapFactory.Options options = setBitmapOption(filePath, outWidth,
					outHeight);

			bitmap = BitmapFactory.decodeStream(bufferedStream, null, options);
		} catch (OutOfMemoryError ex) {
			// 记录OOM异常
			ex.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
				// 关闭输入流
				if (bufferedStream != null)
					bufferedStream.close();

				if (fileStream != null)
					fileStream.close();

			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		return bitmap;
	}

	/***
	 * 先读取原图尺寸，再按目标宽高计算采样率
	 */
	private BitmapFactory.Options setBitmapOption(String file, int width,
			int height) {

		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true; // 先获取原大小

		opt.inTargetDensity = getResources().getDisplayMetrics().densityDpi;
		opt.inScaled = true;

		FileInputStream fileStream = null;
		BufferedInputStream bufferedStream = null;
		try {

			// If reading the stream throws, decodeFile is tried on the same path to fill outWidth
			// and outHeight.
			try {
				fileStream = new FileInputStream(new File(file));
				bufferedStream = new BufferedInputStream(fileStream);
				BitmapFactory.decodeStream(bufferedStream, null, opt);
			} catch (Exception ex) {
				BitmapFactory.decodeFile(file, opt);
			}
		} finally {
			try {
				if (bufferedStream != null)
					bufferedStream.close();

				if (fileStream != null)
					fileStream.close();

			} catch (Exception ex) {

			}
		}
		int w = opt.outWidth;
		int h = opt.outHeight;

		opt.inDither = false;
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		opt.inSampleSize = 1;
		
		// The sample is the mean of the width and height ratios, in integer division: a 2000x3000
		// image for a 480x800 screen gives (4 + 3) / 2 = 3. A zero bound keeps 1, and an image
		// smaller than the target gives 0, which BitmapFactory treats as 1.
		if (w != 0 && h != 0 && width != 0 && height != 0) {
			int sample = 0;
			sample += w / width + h / height;
			sample /= 2;
			
			opt.inSampleSize = sample;
		}

		// This must be reset so that the second decode returns pixels and not only bounds.
		opt.inJustDecodeBounds = false;

		return opt;
	}
	
	@Override
	public boolean onKeyDown(int keyCoder, KeyEvent event) {
		// Every key press is consumed by returning true; only the first back event finishes, and
		// repeated back events do nothing.
		if ((keyCoder == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			this.finish();
		}
		return true;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The null check covers a screen that closes before any bitmap was loaded.
		if(mBitmap!=null && !mBitmap.isRecycled()){
			mBitmap.recycle();
			mBitmap=null;
			System.gc();
		}
	}
}
