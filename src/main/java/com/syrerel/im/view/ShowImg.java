/*
 * Shows an image file with touch handling and its file size. onCreate takes the path from the
 * "filepath" extra and decodes it, scaled down by setBitmapOption against ChatView's screen size.
 * It hides two buttons of the shared layout and shows an alert if the file does not exist.
 */
package com.syrerel.im.view;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrerel.im.plugins.AdmsImageTouchListener;
import com.syrerel.im.plugins.FileUtil;
import com.syrerel.rice.R;
import com.syrerel.rice.comm.BaseActivity;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;

/**
 * 查看图片
 * 
 */
public class ShowImg extends BaseActivity {

	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.crop_view);
		String filepath = getIntent().getStringExtra("filepath");
		
		Button qx = (Button) findViewById(R.id.chat_back);
		qx.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ShowImg.this.finish();
			}
		});
		Button fs = (Button) findViewById(R.id.fs);
		fs.setVisibility(View.GONE);
		Button ys = (Button) findViewById(R.id.ys);
		ys.setVisibility(View.GONE);
		
		ImageView iv = (ImageView) findViewById(R.id.img);
		Bitmap bit = readBitmapAutoSize(filepath, ChatView.PHONE_WIDTH,
				ChatView.PHONE_HEIGHT);
		iv.setImageBitmap(bit);
		iv.setOnTouchListener(new AdmsImageTouchListener());
		File file=new File(filepath);
		if(file.exists()){
			FileUtil fu=new FileUtil();
			try {
				TextView tv=(TextView)findViewById(R.id.size);
				// Any failure reading or formatting the size is ignored, leaving the size text as
				// the layout set it.
				String filesize = fu.FormetFileSize(fu.getFileSizes(file));
				tv.setText(filesize);
			} catch (Exception e) {
			}
		}else{
			Alert("图片不存在！");
		}
	}
	/**
	 * Decodes the file through a buffered stream with the options from setBitmapOption. A failure
	 * returns null, which onCreate passes to the ImageView unchanged.
	 */
	public Bitmap readBitmapAutoSize(String filePath, int outWidth,
			int outHeight) {
		// outWidth和outHeight是目标图片的最大宽度和高度，用作限制
		Bitmap bitmap = null;
		FileInputStream fs = null;
		BufferedInputStream bs = null;
		try {
			fs = new FileInputStream(filePath);
			bs = new BufferedInputStream(fs);
			BitmapFactory.Options options = setBitmapOption(filePath, outWidth,
					outHeight);
			bitmap = BitmapFactory.decodeStream(bs, null, options);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				bs.close();
				fs.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		return bitmap;
	}

	private BitmapFactory.Options setBitmapOption(String file, int width,
			int height) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// The first decode only reads the image size into outWidth and outHeight without
		// allocating pixels. inJustDecodeBounds is reset below so the real decode produces a
		// bitmap.
		opt.inJustDecodeBounds = true;
		DisplayMetrics metric = getResources().getDisplayMetrics();
		int densityDpi = metric.densityDpi;
		opt.inTargetDensity = densityDpi;
		opt.inScaled = true;
		BitmapFactory.decodeFile(file, opt);
		int outWidth = opt.outWidth;
		int outHeight = opt.outHeight;
		opt.inDither = false;
		// RGB_565 uses two bytes per pixel, half the memory of ARGB_8888.
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		opt.inSampleSize = 1;

		// A zero size, as when reading the bounds fails, keeps a sample size of 1.
		if (outWidth != 0 && outHeight != 0 && width != 0 && height != 0) {
			// Averages the width and height ratios. For example, a 2000x1500 image with a 480x800
			// target gives (4 + 1) / 2 = 2, so every second pixel is kept. A result of 0 is
			// treated by the decoder as 1.
			int sampleSize = (outWidth / width + outHeight / height) / 2;
			opt.inSampleSize = sampleSize;
		}

		opt.inJustDecodeBounds = false;

		return opt;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only a first, non-repeated back press finishes the activity, but every key returns true,
		// so no key reaches the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			finish();
		}
		return true;
	}
}
