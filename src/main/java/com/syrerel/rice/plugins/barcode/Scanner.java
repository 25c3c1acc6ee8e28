/*
 * Opens the camera once its preview surface exists and starts two loops. The decode loop requests
 * one preview frame and decodes it on the decode HandlerThread; a miss requests the next frame and
 * a hit answers the page. The focus loop runs autofocus and starts it again two seconds after each
 * focus ends. The main-thread handler carries both loops. The page is looked up in AdmsApp by the
 * call.unique extra, and that entry is removed in onDestroy.
 */
package com.syrerel.rice.plugins.barcode;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.syrerel.rice.AdmsApp;
import com.syrerel.rice.Explorer;
import com.syrerel.rice.IncUtil;
import com.syrerel.rice.R;
import com.syrerel.rice.lib.SacBrowser;
import com.syrerel.rice.webkit.WebPageActivity;
import com.syrerel.rice.webkit.Webs;

import org.json.JSONObject;

/**
 * Decodes camera preview frames (one at a time, on a worker thread) until a code is found, then
 * answers the calling page with window.AdmsScanCallBack__({code, barcode, bartype}). Back
 * answers code -1.
 */
@SuppressWarnings("deprecation")
public class Scanner extends Activity implements SurfaceHolder.Callback,
		Camera.PreviewCallback, Camera.AutoFocusCallback {
	private Camera camera = null;
	/**
	 * Read from the call.unique extra; callBack looks the page up by it and onDestroy removes it.
	 */
	private String callUnique = null;
	/**
	 * Used only inside decode, which runs only on the decode thread.
	 */
	private final MultiFormatReader reader = new MultiFormatReader();
	private HandlerThread decodeThread;
	private Handler decodeHandler;

	/**
	 * Created on the main thread, so decode results and focus requests are handled there.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message m) {
			if (m.what == R.id.decode_succeeded) {
				callBack(1, (Result) m.obj);
			} else if (m.what == R.id.decode_failed) {
				// Nothing found in the last frame, so a new frame is asked for only now, after the
				// previous one was decoded.
				requestFrame();
			} else if (m.what == R.id.auto_focus && camera != null) {
				try {
					// When focusing ends, onAutoFocus posts the next auto_focus two seconds later;
					// together they form the refocus loop.
					camera.autoFocus(Scanner.this);
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 1D codes are read along the frame's rows, which lie across a landscape screen
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		setContentView(R.layout.scanner);
		callUnique = getIntent().getStringExtra("call.unique");

		// Frames are decoded on this looper thread rather than on the main thread.
		decodeThread = new HandlerThread("decode");
		decodeThread.start();
		decodeHandler = new Handler(decodeThread.getLooper()) {
			public void handleMessage(Message m) {
				if (m.what == R.id.decode) {
					// arg1 and arg2 carry the preview width and height and obj carries the frame
					// bytes, as packed in onPreviewFrame.
					decode((byte[]) m.obj, m.arg1, m.arg2);
				}
			}
		};

		SurfaceView sv = (SurfaceView) findViewById(R.id.preview_view);
		sv.getHolder().addCallback(this);
	}

	public void surfaceCreated(SurfaceHolder h) {
		try {
			// If opening fails, camera stays null and each later step checks for that and does
			// nothing.
			camera = Camera.open();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void surfaceChanged(SurfaceHolder h, int format, int width, int height) {
		if (camera != null) {
			try {
				camera.setPreviewDisplay(h);
				camera.startPreview();
				// Starts the decode loop and the focus loop once the preview is showing.
				requestFrame();
				handler.sendEmptyMessage(R.id.auto_focus);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void surfaceDestroyed(SurfaceHolder h) {
		// Pending focus requests are dropped first, so none reaches the camera after it is
		// released.
		handler.removeMessages(R.id.auto_focus);
		if (camera != null) {
			camera.setOneShotPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	private void requestFrame() {
		if (camera != null) {
			camera.setOneShotPreviewCallback(this);
		}
	}

	public void onPreviewFrame(byte[] data, Camera c) {
		// The byte array alone does not give the frame size, so it is read from the camera
		// parameters for each frame.
		Camera.Size size = c.getParameters().getPreviewSize();
		decodeHandler.obtainMessage(R.id.decode, size.width, size.height, data).sendToTarget();
	}

	public void onAutoFocus(boolean success, Camera c) {
		handler.sendEmptyMessageDelayed(R.id.auto_focus, 2000);
	}

	/**
	 * Runs on the decode thread; the Y plane of the NV21 frame is the luminance.
	 */
	private void decode(byte[] data, int width, int height) {
		Result result = null;
		try {
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data,
					width, height, 0, 0, width, height, false);
			result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
		} catch (ReaderException e) {
			// no code in this frame
		} finally {
			// decodeWithState keeps state between calls, so the reader is reset after every frame,
			// whether a code was found or not.
			reader.reset();
		}
		if (result != null) {
			handler.obtainMessage(R.id.decode_succeeded, result).sendToTarget();
		} else {
			handler.sendEmptyMessage(R.id.decode_failed);
		}
	}

	/**
	 * Answers the page registered under call.unique, as Recorder does, and closes.
	 */
	private void callBack(int code, Result r) {
		// Stops a second answer, e.g. when Back is pressed after a successful decode but before
		// the activity is gone.
		if (isFinishing()) {
			return;
		}
		JSONObject mR = new JSONObject();
		IncUtil.JPut(mR, "code", code);
		IncUtil.JPut(mR, "barcode", r == null ? "" : r.getText());
		IncUtil.JPut(mR, "bartype", r == null ? "" : r.getBarcodeFormat().toString());
		// A hit sends code 1, the decoded text as barcode and the format name, such as EAN_13, as
		// bartype; Back sends code -1 with both strings empty.
		String jsBack = "window.AdmsScanCallBack__(" + mR.toString() + ")";
		// Only these two page types are answered; if the key maps to anything else or to nothing,
		// the scanner still closes without sending.
		Object object = AdmsApp.mApp.getObject(callUnique);
		if (object instanceof Explorer) {
			((Explorer) object).sendMessage(SacBrowser.APP_CALL_JSCRIPT, jsBack);
		} else if (object instanceof WebPageActivity) {
			((WebPageActivity) object).sendMessage(Webs.JSCRIPT_CALL, jsBack);
		}
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			callBack(-1, null);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onDestroy() {
		// Drops queued results and focus requests before stopping the decode thread's looper.
		handler.removeCallbacksAndMessages(null);
		decodeThread.quit();
		// Removes the page entry under callUnique whether or not an answer was sent.
		AdmsApp.mApp.removeObject(callUnique);
		super.onDestroy();
	}
}
