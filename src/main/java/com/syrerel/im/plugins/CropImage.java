/*
 * Touch handler that keeps the crop rectangle in bitmap pixels and edits it in place. The same
 * RectF is handed to CropImageView, which draws it through its bitmap matrix, so each change needs
 * only invalidate. crop must run first to size the rectangle and attach this listener, and
 * cropAndSave then cuts the rectangle out. A touch near an edge picks that edge (a corner picks
 * two), a touch inside picks move, and every move is clamped to the bitmap.
 */
package com.syrerel.im.plugins;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

/**
 * 图片裁剪：在 CropImageView 上放一个裁剪框，拖动框内移动，拖动边或角改变大小
 */
public class CropImage implements View.OnTouchListener {
	/**
	 * Bit flags, so a corner is two of them, e.g. LEFT | TOP = 5. MOVE is never combined with the
	 * others.
	 */
	private static final int LEFT = 1, RIGHT = 2, TOP = 4, BOTTOM = 8, MOVE = 16;
	private CropImageView mView;
	/** touch reach of an edge, in view pixels */
	private float mSlop;
	private RectF mRect = new RectF();
	private float mBitmapW, mBitmapH;
	private int mMode = 0;
	private float mLastX, mLastY;

	public CropImage(Context context, CropImageView view) {
		mView = view;
		mSlop = 24 * context.getResources().getDisplayMetrics().density;
	}

	/**
	 * Starts a crop of bitmap: a centered square of 4/5 of its shorter side.
	 */
	public void crop(Bitmap bitmap) {
		mBitmapW = bitmap.getWidth();
		mBitmapH = bitmap.getHeight();
		float side = Math.min(mBitmapW, mBitmapH) * 4 / 5;
		// Example: a 1000x600 bitmap gives side 480 and the rectangle (260, 60, 740, 540).
		mRect.set((mBitmapW - side) / 2, (mBitmapH - side) / 2, (mBitmapW + side) / 2, (mBitmapH + side) / 2);
		mView.setCropRect(mRect);
		mView.setOnTouchListener(this);
	}

	/**
	 * Returns the part of bitmap inside the crop rectangle.
	 */
	public Bitmap cropAndSave(Bitmap bitmap) {
		int left = Math.max(0, Math.round(mRect.left));
		int top = Math.max(0, Math.round(mRect.top));
		// Width and height are clipped to the bitmap and kept at least 1, so createBitmap always
		// gets a valid size.
		int width = Math.min(bitmap.getWidth(), Math.round(mRect.right)) - left;
		int height = Math.min(bitmap.getHeight(), Math.round(mRect.bottom)) - top;
		return Bitmap.createBitmap(bitmap, left, top, Math.max(1, width), Math.max(1, height));
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Touch points are taken back into bitmap pixels.
		Matrix inverse = new Matrix();
		mView.getBitmapMatrix().invert(inverse);
		float[] p = { event.getX(), event.getY() };
		inverse.mapPoints(p);
		// The slop is turned into bitmap pixels too, so the grab area stays the same size on
		// screen at any zoom.
		float slop = inverse.mapRadius(mSlop);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mMode = 0;
			boolean inX = p[0] > mRect.left - slop && p[0] < mRect.right + slop;
			boolean inY = p[1] > mRect.top - slop && p[1] < mRect.bottom + slop;
			// Left is tested before right, so when both edges are within reach the left one wins.
			// Top beats bottom the same way.
			if (inY && Math.abs(p[0] - mRect.left) < slop) {
				mMode |= LEFT;
			} else if (inY && Math.abs(p[0] - mRect.right) < slop) {
				mMode |= RIGHT;
			}
			if (inX && Math.abs(p[1] - mRect.top) < slop) {
				mMode |= TOP;
			} else if (inX && Math.abs(p[1] - mRect.bottom) < slop) {
				mMode |= BOTTOM;
			}
			if (mMode == 0 && mRect.contains(p[0], p[1])) {
				mMode = MOVE;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = p[0] - mLastX;
			float dy = p[1] - mLastY;
			if (mMode == MOVE) {
				// The offset is clamped so the whole rectangle stays inside the bitmap while
				// keeping its size.
				dx = Math.max(-mRect.left, Math.min(dx, mBitmapW - mRect.right));
				dy = Math.max(-mRect.top, Math.min(dy, mBitmapH - mRect.bottom));
				mRect.offset(dx, dy);
			} else {
				// An edge stops at the bitmap border and keeps the rectangle at least slop wide.
				if ((mMode & LEFT) != 0) {
					mRect.left = Math.max(0, Math.min(mRect.left + dx, mRect.right - slop));
				}
				if ((mMode & RIGHT) != 0) {
					mRect.right = Math.min(mBitmapW, Math.max(mRect.right + dx, mRect.left + slop));
				}
				if ((mMode & TOP) != 0) {
					mRect.top = Math.max(0, Math.min(mRect.top + dy, mRect.bottom - slop));
				}
				if ((mMode & BOTTOM) != 0) {
					mRect.bottom = Math.min(mBitmapH, Math.max(mRect.bottom + dy, mRect.top + slop));
				}
			}
			mView.invalidate();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mMode = 0;
			break;
		}
		// Stored on every event, touch-down included, so the first move measures from the
		// touch-down point.
		mLastX = p[0];
		mLastY = p[1];
		return true;
	}
}
