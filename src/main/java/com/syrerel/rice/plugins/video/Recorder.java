/*
 * Records microphone audio to a file for a web page and answers the page with the file's details.
 * onCreate takes the folder and name from the admsVideo.option extra, starts the animation and
 * begins recording. Save, cancel and the back key all go through callBack, which stops the
 * recorder, closes the screen and passes code 1 or -1 to answer. The title-bar back button instead
 * stops, deletes the file and closes without answering. outFile and answer are static and take all
 * their state as arguments.
 */
package com.syrerel.rice.plugins.video;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrerel.rice.AdmsApp;
import com.syrerel.rice.Explorer;
import com.syrerel.rice.IncUtil;
import com.syrerel.rice.R;
import com.syrerel.rice.lib.SacBrowser;
import com.syrerel.rice.webkit.WebPageActivity;
import com.syrerel.rice.webkit.Webs;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class Recorder extends Activity {
	private MediaRecorder mMR = null;
	private String outDir = "";
	private String outName = "";
	private String outPath = "";
	/**
	 * Appended to the output name by outFile and reported to the page as ext.
	 */
	private final String outExt = ".amr";
	private AnimationDrawable anim = null;
	private Handler handler = new Handler();
	private JSONObject mResult = new JSONObject();
	private TextView mTitle = null;
	/**
	 * Set when start() begins; answer turns the time elapsed since then into times.
	 */
	private long startTime = 0;
	private String callUnique = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.recorder);

		// Key of the page object that answer sends the result to and that onDestroy removes.
		callUnique = this.getIntent().getStringExtra("call.unique");

		ImageView image = (ImageView) findViewById(R.id.recorder_doing);
		// The cast requires the recorder_doing background to be an AnimationDrawable, and it runs
		// before the try below.
		anim = (AnimationDrawable) image.getBackground();

		mTitle = (TextView) findViewById(R.id.titlebar_txt);

		Button back_b = (Button) findViewById(R.id.bar_button_left);
		back_b.setVisibility(View.VISIBLE);
		back_b.setText(R.string.app_sys_back);
		back_b.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				stop();
				delFile();
				finish();
			}
		});

		ImageButton cancle = (ImageButton) findViewById(R.id.recorder_cancle);
		cancle.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				callBack(-1);
			}
		});

		ImageButton save = (ImageButton) findViewById(R.id.recorder_save);
		save.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				callBack(1);
			}
		});

		// A failure in option parsing or in preparing the recorder closes the screen at once with
		// code -1 and the exception message in the result.
		try {
			initsys();
			// Posted, so the animation starts from the main thread's queue after onCreate returns.
			handler.post(new Runnable() {
				public void run() {
					// 开启图片的闪烁
					if (anim != null)
						anim.start();
				}
			});
			start();
		} catch (Exception e) {
			e.printStackTrace();
			IncUtil.JPut(mResult, "message", e.getMessage());
			callBack(-1);
		}
	}

	private void initsys() throws Exception {
		// outFile returns {folder, name}, and the folder already ends in a separator, so outPath
		// is their plain concatenation.
		String[] out = outFile(this.getIntent().getStringExtra("admsVideo.option"), outExt);
		outDir = out[0];
		outName = out[1];
		outPath = outDir + outName;
	}

	/**
	 * The folder and name of the file that the options (path, name) ask for; Video takes them too.
	 * An empty path falls back to the page directory, a trailing separator is ensured, and the
	 * extension is always appended. Any error becomes one generic exception.
	 */
	static String[] outFile(String options, String outExt) throws Exception {
		try {
			// A missing path or name key makes getString throw, which the catch below turns into
			// the generic error.
			JSONObject opts = new JSONObject(options);
			String outDir = opts.getString("path");
			if (outDir.equals("")) {
				// An empty path needs the app context to be an Explorer; any other type fails the
				// cast and ends in the same generic error.
				Explorer e = ((Explorer) AdmsApp.mApp.mContext);
				outDir = e.getPageDir();
			}

			if (!outDir.endsWith("/")) {
				outDir += File.separator;
			}

			String outName = opts.getString("name");
			// For the name memo this gives memo.amr; an empty name passes the pattern text
			// yyyyMMddhhmmss.amr itself to IncUtil.unique.
			outName = (outName.equals("")) ? "yyyyMMddhhmmss"
					+ outExt : outName + outExt;
			return new String[] { outDir, IncUtil.unique(outName) };
		} catch (Exception e) {
			throw new Exception("解释参数错误");
		}
	}

	/**
	 * Source, format, encoder and output file are set in this order before prepare(). A prepare
	 * failure is thrown to onCreate, which answers the page with code -1; start() is not called.
	 */
	public void start() throws IOException {
		startTime = new java.util.Date().getTime();
		mTitle.setText("正在录音...");
		mMR = new MediaRecorder();
		mMR.setAudioSource(MediaRecorder.AudioSource.MIC);
		mMR.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		mMR.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		mMR.setOutputFile(outPath);
		try {
			mMR.prepare();
		} catch (IllegalStateException e) {
			e.printStackTrace();
			throw e;
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
		mMR.start();
	}

	public void stop() {
		if (mMR != null) {
			try {
				mMR.stop();
			} catch (RuntimeException e) {
				// 未开始录音或尚无录音数据: 文件不可用
				e.printStackTrace();
				// With the file gone, a later save reaches answer's missing-file branch, and the
				// page gets -1 with a message.
				delFile();
			}
			mMR.release();
		}
		// A later stop() then skips the recorder block and only resets the animation and the
		// title.
		mMR = null;
		if (anim != null && anim.isRunning()) {
			anim.stop();
		}
		mTitle.setText("录音");
	}

	private void callBack(int code) {
		// finish() only asks for the close. onDestroy, which drops the callUnique entry, runs
		// later, so answer can still find the page.
		stop();

		this.finish();
		answer(callUnique, mResult, code, outExt, outPath, outName, startTime);
	}

	/**
	 * Fills mResult and sends window.AdmsVideoCallBack__(mResult) to the page registered under
	 * callUnique; Video answers the same way.
	 */
	static void answer(String callUnique, JSONObject mResult, int code, String outExt,
			String outPath, String outName, long startTime) {
		try {
			mResult.put("code", code);
			mResult.put("ext", outExt);
			mResult.put("size", 0);
			mResult.put("path", outPath);
			mResult.put("name", outName);
			mResult.put("icon", "");

			File mf = new File(outPath);
			// Cancel clears the file fields and deletes whatever was recorded.
			if (code == -1) {
				mResult.put("ext", "");
				mResult.put("path", "");
				mResult.put("name", "");
				mf.delete();
			} else {
				if (mf.exists() && mf.isFile()) {
					mResult.put("times", getTimes(startTime));
					// Size is sent as a string; for example, a 4096-byte file gives "4096".
					mResult.put("size", mf.length() + "");
				} else {
					// A save whose file is missing is downgraded to -1, while ext, path and name
					// keep their values.
					mResult.put("code", -1);
					mResult.put("message", "文件不存在[" + mf.getAbsolutePath() + "]");
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		String jsBack = "window.AdmsVideoCallBack__(" + mResult.toString()
				+ ")";
		// 将返回的录音信息给javascript
		Object object = AdmsApp.mApp.getObject(callUnique);
		// With no stored object, or one of another type, the page gets no answer.
		if (object instanceof Explorer) {
			((Explorer) object).sendMessage(SacBrowser.APP_CALL_JSCRIPT, jsBack);
		} else if (object instanceof WebPageActivity) {
			((WebPageActivity) object).sendMessage(Webs.JSCRIPT_CALL, jsBack);
		}
	}

	private void delFile() {
		File mf = new File(outPath);
		if (mf.exists())
			mf.delete();
	}

	private static String getTimes(long startTime) {
		long endTime = new java.util.Date().getTime();
		// Example: 3,725,000 ms gives day 0, hour 1, min 2 and ss 5. Each is prefixed with 0
		// before IncUtil.substr, and days are not in the output.
		long l = endTime - startTime;
		long day = l / (24 * 60 * 60 * 1000);
		long hour = (l / (60 * 60 * 1000) - day * 24);
		long min = ((l / (60 * 1000)) - day * 24 * 60 - hour * 60);
		long ss = (l / 1000 - day * 24 * 60 * 60 - hour * 60 * 60 - min * 60);
		return IncUtil.substr("0" + hour, -1, 2) + ":"
				+ IncUtil.substr("0" + min, -1, 2) + ":"
				+ IncUtil.substr("0" + ss, -1, 2);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back answers the page the same way as cancel, so the recording is deleted.
			callBack(-1);
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void onDestroy() {
		// Drops the page object stored under callUnique.
		AdmsApp.mApp.removeObject(callUnique);
		super.onDestroy();
	}
}
