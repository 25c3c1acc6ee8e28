/*
 * Vertical index of "#" and A-Z that splits the view's height into equal cells. A touch maps its y
 * to a cell and tells the listener the letter when the cell changes, so a slide reports each new
 * letter once.
 */
package com.syrerel.im.plugins;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 通讯录右侧字母条：# 和 A-Z 竖排，按下或滑过某个字母时通知监听者
 */
public class QuickContactBar extends View {
	public interface QuickContactBarNaviListener {
		void naviToLetter(String letter);
	}

	/** "#" comes first, as it sorts before "A" in the contact list. */
	private static final String[] LETTERS = { "#", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J",
			"K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" };
	private QuickContactBarNaviListener mListener = null;
	private int mChoose = -1;
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public QuickContactBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setColor(0xFF666666);
		mPaint.setTextAlign(Paint.Align.CENTER);
	}

	public void setQuickNaviListener(QuickContactBarNaviListener listener) {
		mListener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Each letter gets height / 27. The text size is 80% of the cell height or the view width,
		// whichever is smaller, so letters fit narrow bars.
		float cell = (float) getHeight() / LETTERS.length;
		mPaint.setTextSize(Math.min(cell, getWidth()) * 0.8f);
		for (int i = 0; i < LETTERS.length; i++) {
			canvas.drawText(LETTERS[i], getWidth() / 2f, cell * i + cell * 0.8f, mPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Example: a height of 540 gives 20 px cells, so y = 45 is index 2, "B". Touches above or
		// below the bar are clamped to the ends.
		int index = (int) (event.getY() * LETTERS.length / getHeight());
		index = Math.max(0, Math.min(LETTERS.length - 1, index));
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			// Only a change of letter is reported while sliding.
			if (index != mChoose && mListener != null) {
				mListener.naviToLetter(LETTERS[index]);
			}
			mChoose = index;
			break;
		default:
			// Up or cancel clears the choice, so touching the same letter again reports it again.
			mChoose = -1;
			break;
		}
		return true;
	}
}
