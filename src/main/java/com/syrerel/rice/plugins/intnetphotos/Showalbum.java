/*
 * Parses the Gson params, adds one ImageView per picture to a ViewFlipper and shows the starting
 * picture. Flings go through the GestureDetector to show, which moves the flipper, sets the
 * counter in the title and calls load. load fetches each picture once on its own thread, decodes
 * it no larger than the screen needs and sets it on the main thread through handler. Back, from
 * either the title button or the key, closes with a rightward slide.
 */
package com.syrerel.rice.plugins.intnetphotos;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.gson.Gson;
import com.syrerel.rice.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

/**
 * Shows the pictures of params ({index, photolist:[{id,url}]}) one at a time, starting at index;
 * a sideways swipe goes to the next or previous one. Each picture is fetched when first shown.
 */
public class Showalbum extends Activity {
	private ViewFlipper flipper;
	private TextView mTitle;
	private photoinfo[] photos = new photoinfo[0];
	// screen size, the largest a picture is decoded at
	private wh screen = new wh();
	private GestureDetector detector;
	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.showalbum);
		DisplayMetrics dm = getResources().getDisplayMetrics();
		screen.w = dm.widthPixels;
		screen.h = dm.heightPixels;

		flipper = (ViewFlipper) findViewById(R.id.ViewFlipper1);
		mTitle = (TextView) findViewById(R.id.titlebar_txt);
		Button back = (Button) findViewById(R.id.bar_button_left);
		back.setVisibility(View.VISIBLE);
		back.setText(R.string.app_sys_back);
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				close();
			}
		});

		int index = 0;
		// A missing or malformed params string leaves photos empty and index 0, and the title then
		// reads 0/0.
		try {
			Params json = new Gson().fromJson(getIntent().getStringExtra("params"), Params.class);
			if (json.photolist != null) {
				photos = json.photolist;
			} else if (json.imgs != null) {
				photos = json.imgs;
			}
			index = json.index;
		} catch (Exception e) {
			e.printStackTrace();
		}
		for (int i = 0; i < photos.length; i++) {
			ImageView iv = new ImageView(this);
			iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
			flipper.addView(iv, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
		}
		// Child 0 is already on display; an index past the end stays on the first picture.
		if (index > 0 && index < photos.length) {
			flipper.setDisplayedChild(index);
		}
		detector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
				// Only mostly sideways flings count; a leftward fling (negative vx) goes to the
				// next picture and a rightward one goes back.
				if (Math.abs(vx) > Math.abs(vy)) {
					show(vx < 0 ? 1 : -1);
				}
				return true;
			}
		});
		// Step 0 keeps the chosen picture and the animations but sets the title and loads the
		// picture; index 2 of 5 shows 3/5.
		show(0);
	}

	/** showImageFiles sends its photos as imgs ({flag, imgs}), viewImage as photolist. */
	static class Params extends Json {
		photoinfo[] imgs;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return detector.onTouchEvent(event) || super.onTouchEvent(event);
	}

	/**
	 * Moves step pictures on (no wrap-around), updates "n/total" and loads the picture.
	 */
	private void show(int step) {
		int n = flipper.getChildCount();
		int next = flipper.getDisplayedChild() + step;
		if (n == 0) {
			mTitle.setText("0/0");
			return;
		}
		// Stops at either end instead of wrapping around.
		if (next < 0 || next >= n) {
			return;
		}
		if (step > 0) {
			flipper.setInAnimation(this, R.anim.push_left_in);
			flipper.setOutAnimation(this, R.anim.push_left_out);
		} else if (step < 0) {
			flipper.setInAnimation(this, R.anim.push_right_in);
			flipper.setOutAnimation(this, R.anim.push_right_out);
		}
		flipper.setDisplayedChild(next);
		mTitle.setText((next + 1) + "/" + n);
		load(next);
	}

	private void load(final int i) {
		final ImageView iv = (ImageView) flipper.getChildAt(i);
		// the tag marks a picture already fetched or being fetched
		if (iv.getTag() != null) {
			return;
		}
		// Tagged before the thread starts, so a swipe back during the fetch does not start a
		// second one; a failed fetch keeps its tag and is not tried again.
		iv.setTag(photos[i].url);
		new Thread() {
			public void run() {
				// Opening the URL and reading it block, so this runs off the main thread.
				final Bitmap bmp = decode(photos[i].url);
				handler.post(new Runnable() {
					public void run() {
						if (bmp != null) {
							iv.setImageBitmap(bmp);
						} else {
							iv.setImageResource(R.drawable.error);
						}
					}
				});
			}
		}.start();
	}

	private Bitmap decode(String url) {
		try {
			InputStream in = new URL(url).openStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int len;
			// The whole response is buffered so it can be decoded twice: once for the bounds and
			// once for the pixels.
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			in.close();
			byte[] data = out.toByteArray();
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, data.length, opts);
			int sample = 1;
			// Halves only while both halved sides still exceed the screen; 3000 x 5000 on a 1080 x
			// 1920 screen gives sample 2, which is 1500 x 2500.
			while (opts.outWidth / (sample * 2) > screen.w && opts.outHeight / (sample * 2) > screen.h) {
				sample *= 2;
			}
			opts.inSampleSize = sample;
			opts.inJustDecodeBounds = false;
			return BitmapFactory.decodeByteArray(data, 0, data.length, opts);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private void close() {
		finish();
		// Called right after finish so the closing slide matches a backward swipe.
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			close();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
