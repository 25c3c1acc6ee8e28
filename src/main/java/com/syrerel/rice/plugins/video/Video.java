/*
 * Opens the camera once its preview surface is created and shows the preview. Tapping Start
 * records into the path built from Recorder.outFile. Stop and the Back key both end through
 * callBack, which stops the recorder, closes the activity and passes the code, result, file and
 * start time to Recorder.answer. The title-bar back button instead stops, deletes the file and
 * closes. A setup or recording failure stores its message in mResult and answers with -1.
 */
package com.syrerel.rice.plugins.video;

import android.app.Activity;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.syrerel.rice.AdmsApp;
import com.syrerel.rice.IncUtil;
import com.syrerel.rice.R;

import java.io.File;

import org.json.JSONObject;

/**
 * Records camera video to outDir + outName and reports to the calling page as
 * window.AdmsVideoCallBack__(json) through Recorder.answer, as Recorder does for audio.
 */
@SuppressWarnings("deprecation")
public class Video extends Activity implements SurfaceHolder.Callback {
	private MediaRecorder mMR = null;
	private Camera camera = null;
	private SurfaceHolder holder = null;
	private String outDir = "";
	private String outName = "";
	private String outPath = "";
	private final String outExt = ".mp4";
	/**
	 * Holds the error message, if any, that is sent with the answer.
	 */
	private JSONObject mResult = new JSONObject();
	private TextView mTitle = null;
	/**
	 * Set when recording starts and passed to Recorder.answer; it stays 0 if Start was never
	 * tapped.
	 */
	private long startTime = 0;
	private String callUnique = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.media_video);

		// Key under which the calling page is registered in AdmsApp.
		callUnique = this.getIntent().getStringExtra("call.unique");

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

		findViewById(R.id.start).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				start();
			}
		});

		findViewById(R.id.stop).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				callBack(1);
			}
		});

		SurfaceView sv = (SurfaceView) findViewById(R.id.surfaceview);
		sv.getHolder().addCallback(this);

		try {
			// If the output path cannot be built, the activity answers -1 and finishes at once.
			initsys();
		} catch (Exception e) {
			e.printStackTrace();
			IncUtil.JPut(mResult, "message", e.getMessage());
			callBack(-1);
		}
	}

	/**
	 * Same options as Recorder (Recorder.outFile); the folder is made.
	 */
	private void initsys() throws Exception {
		String[] out = Recorder.outFile(this.getIntent().getStringExtra("admsVideo.option"), outExt);
		outDir = out[0];
		outName = out[1];
		// The parts are joined by plain concatenation, so outDir serves as a prefix of outPath.
		outPath = outDir + outName;
		new File(outDir).mkdirs();
	}

	public void surfaceCreated(SurfaceHolder h) {
		// Kept so start can give the same surface to the recorder.
		holder = h;
		try {
			camera = Camera.open();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void surfaceChanged(SurfaceHolder h, int format, int width, int height) {
		// While recording, the recorder owns the camera, so a surface change does not restart the
		// preview.
		if (camera != null && mMR == null) {
			try {
				camera.setPreviewDisplay(h);
				camera.startPreview();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void surfaceDestroyed(SurfaceHolder h) {
		stop();
		holder = null;
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	/**
	 * Starts recording from the previewing camera; a failure answers the page with code -1.
	 */
	public void start() {
		// A second Start while recording does nothing.
		if (mMR != null) {
			return;
		}
		startTime = new java.util.Date().getTime();
		mTitle.setText("正在录像...");
		mMR = new MediaRecorder();
		if (camera != null) {
			// unlock lets MediaRecorder take the camera; stop locks it again to hand it back to
			// this activity.
			camera.unlock();
			mMR.setCamera(camera);
		}
		try {
			// MediaRecorder needs this order: sources, then output format, then encoders and
			// output file, then prepare, then start.
			mMR.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
			mMR.setVideoSource(MediaRecorder.VideoSource.CAMERA);
			mMR.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			mMR.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
			mMR.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			mMR.setOutputFile(outPath);
			if (holder != null) {
				mMR.setPreviewDisplay(holder.getSurface());
			}
			mMR.prepare();
			mMR.start();
		} catch (Exception e) {
			e.printStackTrace();
			IncUtil.JPut(mResult, "message", e.getMessage());
			callBack(-1);
		}
	}

	public void stop() {
		if (mMR != null) {
			try {
				mMR.stop();
			} catch (RuntimeException e) {
				// nothing was recorded yet
				e.printStackTrace();
			}
			// Released whether or not stop succeeded.
			mMR.release();
			if (camera != null) {
				camera.lock();
			}
		}
		// Cleared in every case, so a second stop only resets the title.
		mMR = null;
		mTitle.setText("录像");
	}

	private void callBack(int code) {
		// Stopping first completes the file before Recorder.answer is given its path.
		stop();

		this.finish();
		Recorder.answer(callUnique, mResult, code, outExt, outPath, outName, startTime);
	}

	private void delFile() {
		File mf = new File(outPath);
		if (mf.exists())
			mf.delete();
	}

	/**
	 * Hardware back counts as cancel, so the recording is deleted.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			callBack(-1);
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void onDestroy() {
		// Removes the calling page's entry however the activity ended.
		AdmsApp.mApp.removeObject(callUnique);
		super.onDestroy();
	}
}
