/*
 * Builds a message dialog 90% of the screen wide whose OK and cancel buttons dismiss it and then
 * call the current DialogListener. The static Show and Alert helpers construct it, feed positional
 * varargs to the setters and show it. The setters look up views in the layout set by the
 * constructor, and close() also calls the listener's Confirm.
 */
package com.syrerel.rice.weight;

import android.app.Dialog;
import android.content.Context;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syrerel.rice.AdmsApp;
import com.syrerel.rice.R;
import com.syrerel.rice.comm.AdmsLog;

public class SacDialog extends Dialog {

	private TextView mTitle = null;

	private Context mCtx = null;

	/**
	 * Default listener only logs, so the buttons work even when no listener is set.
	 */
	private DialogListener mDialogListener = new DialogListener() {

		@Override
		public void Confirm() {
			AdmsLog.d("Confirm");
		}

		@Override
		public void Cancel() {
			AdmsLog.d("cancel");
		}
	};

	public SacDialog(Context context) {
		super(context, R.style.dialog);
		super.requestWindowFeature(Window.FEATURE_NO_TITLE);

		this.mCtx = context;

		setContentView(R.layout.ui_weight_dialog);

		// For example, a SCREEN_WIDTH of 1080 gives a dialog width of 972 after truncation.
		int mWidth = (int) (AdmsApp.SCREEN_WIDTH * 0.9);
		LinearLayout layout = (LinearLayout) findViewById(R.id.ui_weight_dialog_layout);
		layout.getLayoutParams().width = mWidth;

		this.setCancelable(true);

		Button mCancel = (Button) findViewById(R.id.dialog_button_cancel);
		mCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is dismissed first, so the listener runs with it already closed.
				SacDialog.this.dismiss();
				mDialogListener.Cancel();
			}
		});

		Button mOk = (Button) findViewById(R.id.dialog_button_ok);
		mOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SacDialog.this.dismiss();
				mDialogListener.Confirm();
			}
		});

		mTitle = (TextView) findViewById(R.id.title);
		mTitle.setText(this.mCtx.getResources().getString(R.string.systitle));

	}

	/**
	 * Arguments are positional: listener, message, title, icon resource; a null keeps that slot's
	 * default, and arguments past the fourth are ignored.
	 */
	public static SacDialog Show(Context context, Object... object) {
		SacDialog mDialog = new SacDialog(context);

		for (int i = 0; i < object.length; i++) {
			Object obj = object[i];
			if (i == 0 && obj != null) { // 回调函数
				mDialog.setListener((DialogListener) obj);
			} else if (i == 1 && obj != null) { // 内容
				mDialog.setMessage((String) obj);
			} else if (i == 2 && obj != null) { // 标题
				mDialog.setTitle((String) obj);
			} else if (i == 3 && obj != null) { // 图片
				mDialog.setIcon((Integer) obj);
			}
		}

		mDialog.show();
		return mDialog;
	}

	/**
	 * Arguments are ordered differently from Show: message (any object, via toString), title,
	 * icon, listener. The OK button is hidden and cancel is relabeled as close, so the user's only
	 * button calls the listener's Cancel.
	 */
	public static void Alert(Context context, Object... object) {
		SacDialog mDialog = new SacDialog(context);

		for (int i = 0; i < object.length; i++) {
			Object obj = object[i];
			if (i == 0 && obj != null) { // 内容
				mDialog.setMessage(obj.toString());
			} else if (i == 1 && obj != null) { // 标题
				mDialog.setTitle((String) obj);
			} else if (i == 2 && obj != null) { // 图片
				mDialog.setIcon((Integer) obj);
			} else if (i == 3 && obj != null) { // 回调函数
				mDialog.setListener((DialogListener) obj);
			}
		}

		mDialog.setBtnGone(true);
		mDialog.setBtnName(false, "关闭");
		mDialog.show();
	}

	public void close() {
		this.dismiss();
		if (mDialogListener != null) {
			mDialogListener.Confirm();
		}
	}

	/**
	 * A String argument selects this overload over Dialog.setTitle(CharSequence), writing straight
	 * into the custom title view.
	 */
	public void setTitle(String mtitle) {
		mTitle.setText(mtitle);
	}

	/**
	 * 设置提示对话框的图标
	 * 
	 */
	public void setIcon(int resId) {
		ImageView mIcon = (ImageView) findViewById(R.id.icon);

		// -1 hides the icon view instead of loading a resource.
		if (resId == -1)
			mIcon.setVisibility(View.GONE);
		else
			mIcon.setImageResource(resId);
	}

	/**
	 * 设置提示对话框的消息
	 * 
	 */
	public void setMessage(String message) {
		TextView title = (TextView) findViewById(R.id.message);

		// Scrolling movement lets long messages scroll inside the fixed message view.
		title.setMovementMethod(ScrollingMovementMethod.getInstance());

		title.setText(message);
	}

	/**
	 * 隐藏对话框的按钮之间的分隔线,默认不隐藏
	 */
	public void hideButtonSplitLine() {
		View view = findViewById(R.id.dialog_button_split_line);
		view.setVisibility(View.GONE);
	}

	public void setListener(DialogListener dialogListener) {
		this.mDialogListener = dialogListener;
	}

	public void setNoTitle() {
		RelativeLayout mTitleLayout = (RelativeLayout) findViewById(R.id.top_layout);
		mTitleLayout.setVisibility(View.GONE);
	}

	/**
	 * true targets the OK button, false the cancel button.
	 */
	public void setBtnName(boolean b, String name) {
		Button mOk = b ? (Button) findViewById(R.id.dialog_button_ok)
				: (Button) findViewById(R.id.dialog_button_cancel);
		mOk.setText(name);
	}

	public void setBtnGone(boolean b) {
		Button mOk = b ? (Button) findViewById(R.id.dialog_button_ok)
				: (Button) findViewById(R.id.dialog_button_cancel);
		mOk.setVisibility(View.GONE);
	}

}
