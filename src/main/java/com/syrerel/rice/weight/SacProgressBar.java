/*
 * Shows a non-cancelable progress dialog, 80% of the screen wide, with an animated icon and a
 * caption that setMessage can change while it runs. It appears on construction; back opens a
 * SacDialog asking to interrupt, whose confirm closes this dialog and then calls the
 * ProgressListener's Cancel, and close() stops the animation before dismissing.
 */
package com.syrerel.rice.weight;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syrerel.rice.AdmsApp;
import com.syrerel.rice.R;

public class SacProgressBar extends Dialog {

	private Context mCtx;
	private AnimationDrawable anim;
	private TextView mCaption;

	private ProgressListener mListener = new ProgressListener() {

		public void Cancel() {

		}
	};

	public SacProgressBar(Context context) {
		super(context, R.style.dialog);
		super.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.mCtx = context;

		this.setCancelable(false);

		setContentView(R.layout.ui_weight_progress_bar);
		
		mCaption = (TextView) findViewById(R.id.content);

		// For example, a SCREEN_WIDTH of 720 gives 576 after truncation.
		int mWidth = (int) (AdmsApp.SCREEN_WIDTH * 0.8);
		LinearLayout layout = (LinearLayout) findViewById(R.id.ui_weight_progress_bar_layout);
		layout.getLayoutParams().width = mWidth;

		ImageView mImage = (ImageView) findViewById(R.id.icon);
		anim = (AnimationDrawable) mImage.getBackground();
		// Posting through the icon view defers the start to a later message once the view is
		// attached; anim is null-checked in case close() ran first.
		mImage.post(new Runnable() {

			@Override
			public void run() {
				if (anim != null)
					anim.start(); // 开始动画
			}
		});
		this.show();
	}

	public static SacProgressBar Show(Context context, Object... object) {
		SacProgressBar mProgress = new SacProgressBar(context);

		for (Object obj : object) {
			mProgress.setProgressListener((ProgressListener) obj);
		}
		
		return mProgress;
	}

	public void setProgressListener(ProgressListener llistener) {
		this.mListener = llistener;
	}
	
	public void setMessage(String msg) {
		mCaption.setText(msg);
	}

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	confirm();
        	// Skipping super leaves the decision to the confirmation dialog rather than the
        	// default back handling.
        	return false;
        }
        else {
	        return super.onKeyDown(keyCode, event);
        }
    }
	
	private void confirm() {
	    SacDialog dialog = SacDialog.Show(mCtx, new DialogListener() {
	    	
	    	@Override
			public void Confirm() {
	    		SacProgressBar.this.close();
	    		mListener.Cancel();
			}
			
			@Override
			public void Cancel() {
				
			}
	    }, "任务正在执行中...", "中断操作 ？");
	    
	    dialog.setBtnName(true, "中断");
	    dialog.setBtnName(false, "等待");
	}

	
	public void close() {
		if (anim != null && anim.isRunning())
			anim.stop();
		// Nulling anim also makes a still-pending start runnable do nothing.
		anim = null;
		this.dismiss();
	}
}
