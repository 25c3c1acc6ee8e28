/*
 * Shows a non-cancelable animated progress dialog as soon as it is constructed. Back opens a
 * SacDialog asking to interrupt; confirming closes this dialog and calls the ProgressListener's
 * Cancel, while waiting leaves it running.
 */
package com.syrerel.rice.weight;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.RelativeLayout;

import com.syrerel.rice.R;

public class SacProgress extends Dialog {

	private Context mCtx;
	private AnimationDrawable anim;

	private ProgressListener mListener = new ProgressListener() {

		public void Cancel() {

		}
	};

	public SacProgress(Context context) {
		super(context, R.style.dialog);
		super.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.mCtx = context;

		this.setCancelable(false);

		setContentView(R.layout.ui_weight_progress);

		RelativeLayout mLayout = (RelativeLayout) findViewById(R.id.dialog_progress_layout);
		anim = (AnimationDrawable) mLayout.getBackground();
		// Starting is posted so it runs on a later message, after show(); the null check skips it
		// if close() already ran.
		handler.post(new Runnable() {

			@Override
			public void run() {
				if (anim != null)
					anim.start(); // 开始动画
			}
		});
		this.show();
	}

	/**
	 * Field initializers run before the constructor body, so this handler exists when the
	 * constructor posts to it.
	 */
	private Handler handler = new Handler();
	
	public static SacProgress Show(Context context, Object... object) {
		SacProgress mProgress = new SacProgress(context);

		// Each argument is cast and set in turn, so the last one wins.
		for (Object obj : object) {
			mProgress.setProgressListener((ProgressListener) obj);
		}

		return mProgress;
	}

	public void setProgressListener(ProgressListener llistener) {
		this.mListener = llistener;
	}

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	confirm();
        	// Returning false without calling super skips the default back handling; the
        	// confirmation dialog decides instead.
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
	    		SacProgress.this.close();
	    		mListener.Cancel();
			}
			
			@Override
			public void Cancel() {
				
			}
	    }, "任务正在执行中...", "中断操作 ？");
	    
	    dialog.setBtnName(true, "确认");
	    dialog.setBtnName(false, "等待");
	}

	
	public void close() {
		if (anim != null && anim.isRunning())
			anim.stop();
		anim = null;
		this.dismiss();
	}
}
