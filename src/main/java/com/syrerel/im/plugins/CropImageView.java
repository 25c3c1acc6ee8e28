/*
 * Image view that fits its bitmap centered in the view and draws the crop rectangle over it,
 * darkening everything outside. mBitmapMatrix maps bitmap pixels to view pixels, and CropImage
 * reads it to map touches back. CropImage also owns the rectangle drawn here. The fit is redone on
 * layout changes and on request in setImageBitmapResetBase.
 */
package com.syrerel.im.plugins;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 裁剪用图片控件：图片居中适应控件，上面画出裁剪框（框外变暗）
 */
public class CropImageView extends ImageView {
	private Bitmap mBitmap = null;
	/** bitmap pixels to view coordinates */
	private Matrix mBitmapMatrix = new Matrix();
	/** crop rectangle in bitmap pixels, owned by CropImage; null draws none */
	private RectF mCropRect = null;
	private Paint mPaint = new Paint();

	public CropImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(3);
		mPaint.setColor(0xFFFFFFFF);
	}

	/**
	 * Shows bitmap; with resetSupp it is fitted into the view again, otherwise the present
	 * placement is kept.
	 */
	public void setImageBitmapResetBase(Bitmap bitmap, boolean resetSupp) {
		mBitmap = bitmap;
		setImageBitmap(bitmap);
		if (resetSupp) {
			fit();
		}
	}

	public void setCropRect(RectF rect) {
		mCropRect = rect;
		invalidate();
	}

	public Matrix getBitmapMatrix() {
		return mBitmapMatrix;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (changed) {
			fit();
		}
	}

	/** 居中缩放图片到控件大小 */
	private void fit() {
		Drawable d = getDrawable();
		// Skipped until a bitmap is set and the view has a size. onLayout calls again once it
		// does.
		if (mBitmap == null || d == null || getWidth() == 0 || getHeight() == 0) {
			return;
		}
		// Example: a 1000x600 bitmap in a 500x500 view is scaled by 0.5 to 500x300 and shifted
		// down 100 px.
		mBitmapMatrix.setRectToRect(new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight()),
				new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
		// The drawable may be density-scaled, so its own size is mapped onto the bitmap's first.
		Matrix m = new Matrix(mBitmapMatrix);
		m.preScale((float) mBitmap.getWidth() / d.getIntrinsicWidth(),
				(float) mBitmap.getHeight() / d.getIntrinsicHeight());
		setImageMatrix(m);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mCropRect == null) {
			return;
		}
		RectF r = new RectF();
		mBitmapMatrix.mapRect(r, mCropRect);
		canvas.save();
		// Clipping out the rectangle lets one drawColor dim only the area outside it. restore
		// removes the clip before the outline is drawn.
		canvas.clipRect(r, Region.Op.DIFFERENCE);
		canvas.drawColor(0x88000000);
		canvas.restore();
		canvas.drawRect(r, mPaint);
	}
}
