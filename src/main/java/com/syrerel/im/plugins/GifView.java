/*
 * Plays a GIF through Movie and redraws itself while the animation has a duration. The frame time
 * runs on the uptime clock from the first draw after loading and wraps at the duration, so
 * playback loops. An optional box set by setShowDimension moves and scales the frame.
 */
package com.syrerel.im.plugins;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

/**
 * 描述：播放 GIF 动画的控件
 */
public class GifView extends View {
	private Movie mMovie = null;
	private long mStart = 0;
	// Drawing box; a width of 0 draws the GIF at its own size at the top left.
	private int mLeft = 0, mTop = 0, mWidth = 0, mHeight = 0;

	public GifView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Movie draws only on a software canvas.
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}

	/**
	 * Loads a GIF from res/drawable (e.g. R.drawable.ly) and restarts it.
	 */
	public void setGifImage(int resId) {
		InputStream is = getResources().openRawResource(resId);
		mMovie = Movie.decodeStream(is);
		try {
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Zero marks the clip as not started, so the next onDraw restarts playback from frame time
		// 0.
		mStart = 0;
		invalidate();
	}

	/**
	 * Shows the GIF scaled into the box at (left, top), width by height pixels.
	 */
	public void setShowDimension(int left, int top, int width, int height) {
		mLeft = left;
		mTop = top;
		mWidth = width;
		mHeight = height;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mMovie == null || mMovie.width() <= 0 || mMovie.height() <= 0) {
			return;
		}
		long now = SystemClock.uptimeMillis();
		if (mStart == 0) {
			mStart = now;
		}
		int duration = mMovie.duration();
		// Example: a duration of 1000 ms and 2350 ms since start give frame time 350.
		mMovie.setTime(duration > 0 ? (int) ((now - mStart) % duration) : 0);
		canvas.save();
		canvas.translate(mLeft, mTop);
		if (mWidth > 0 && mHeight > 0) {
			canvas.scale((float) mWidth / mMovie.width(), (float) mHeight / mMovie.height());
		}
		mMovie.draw(canvas, 0, 0);
		canvas.restore();
		// A GIF with no duration is drawn once at frame 0 and is not redrawn by this loop.
		if (duration > 0) {
			invalidate();
		}
	}
}
