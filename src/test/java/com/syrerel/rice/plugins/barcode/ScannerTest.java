/*
 * Tests the Scanner activity that admsScan starts from either the main Explorer page or a NewPage.
 * preview fakes the surface so the scanner opens its camera and previews 320x240 frames. deliver
 * then plays the camera's one-shot preview callback with synthetic NV21 frames built by frame. A
 * blank frame must lead the scanner to ask for another, and a QR frame must post
 * AdmsScanCallBack__ with the text and format and finish the activity. Back must answer code -1
 * with empty fields. logOut clears AdmsApp.logined after each test so that login state does not
 * carry over.
 */
package com.syrerel.rice.plugins.barcode;

import static com.syrerel.rice.Shells.*;
import static com.syrerel.szmfh.Steps.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.webkit.WebView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.syrerel.rice.AdmsApp;
import com.syrerel.rice.Explorer;
import com.syrerel.rice.JScript;
import com.syrerel.rice.R;
import com.syrerel.rice.plugins.NewPage;
import com.syrerel.rice.webkit.WebJavaScript;

import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

/** admsScan: the scanner decodes camera preview frames and answers the page that opened it. */
@RunWith(RobolectricTestRunner.class)
public class ScannerTest {

	@After
	public void logOut() {
		AdmsApp.logined = false;
	}

	/** A 320x240 preview frame (NV21) of white paper showing text as a QR code, or nothing. */
	private static byte[] frame(String text) throws Exception {
		// NV21 is a full luma plane followed by a half-size interleaved chroma plane: 320*240 =
		// 76800 plus 38400 = 115200 bytes. Filling with 255 makes the luma plane white paper.
		byte[] f = new byte[320 * 240 * 3 / 2];
		Arrays.fill(f, (byte) 255);
		if (text != null) {
			// The 200x200 code is placed at x 60..259 and y 20..219, which lies inside the 320x240
			// luma plane; dark modules become 0 (black) while the chroma bytes are left alone.
			BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200,
					Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
			for (int y = 0; y < 200; y++)
				for (int x = 0; x < 200; x++)
					if (m.get(x, y)) f[(y + 20) * 320 + x + 60] = 0;
		}
		return f;
	}

	/** The preview surface comes up; the camera the scanner opened previews 320x240 frames. */
	private static Camera preview(Scanner s) {
		// For each surface callback, surfaceCreated opens the camera, and the preview size is
		// forced to 320x240 before surfaceChanged so that frames match frame()'s layout.
		ShadowSurfaceView.FakeSurfaceHolder h = shadowOf((SurfaceView) s.findViewById(R.id.preview_view)).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback c : h.getCallbacks()) {
			c.surfaceCreated(h);
			Camera camera = ReflectionHelpers.getField(s, "camera");
			Camera.Parameters p = camera.getParameters();
			p.setPreviewSize(320, 240);
			camera.setParameters(p);
			c.surfaceChanged(h, 0, 320, 240);
		}
		Camera camera = ReflectionHelpers.getField(s, "camera");
		assertTrue(shadowOf(camera).isPreviewing());
		return camera;
	}

	/** Hands the frame to the one-shot preview callback, if one waits, clearing it as a camera does. */
	private static boolean deliver(Camera c, byte[] frame) {
		// Reads the one-shot callback pending on the shadow camera; null means the scanner is not
		// currently waiting for a frame.
		Camera.PreviewCallback cb = ReflectionHelpers.getField(shadowOf(c), "previewCallback");
		if (cb == null) return false;
		// The callback is cleared before it runs, as a camera does with one-shot callbacks, so the
		// scanner must register again to get another frame.
		c.setOneShotPreviewCallback(null);
		cb.onPreviewFrame(frame, c);
		return true;
	}

	@Test
	public void framesAreDecodedUntilACodeShowsAndItsTextAnswersTheOpenerBackAnswersNoCode() throws Exception {
		Explorer exp = loggedInExplorer();
		final WebView web = exp.browser.getWebView();
		JScript js = bridge(web);
		js.admsScan();
		Scanner s = started(exp, Scanner.class);
		final Camera c = preview(s);
		// The blank frame is accepted, but no code can be found in it.
		assertTrue(deliver(c, frame(null)));
		final byte[] code = frame("订单:A-1001");
		// deliver keeps returning false until the scanner registers for a frame again after the
		// blank one, so waitFor retries until the QR frame is taken.
		waitFor(() -> deliver(c, code)); // nothing found: it asks for the next frame
		// The answer reaches the page as a javascript: URL calling the callback, which lastUrl
		// exposes.
		waitFor(() -> lastUrl(web).startsWith("javascript:window.AdmsScanCallBack__"));
		assertEquals("{\"code\":1,\"barcode\":\"订单:A-1001\",\"bartype\":\"QR_CODE\"}", answer(web, "window.AdmsScanCallBack__"));
		assertTrue(s.isFinishing());

		// A second opener, a NewPage: the scanned URL must be answered to that page unchanged.
		final NewPage p = newPage("http://127.0.0.1:1/bin/form.htm");
		WebJavaScript wjs = bridge(p.mPage);
		wjs.admsScan();
		s = started(p, Scanner.class);
		final Camera c2 = preview(s);
		final byte[] url = frame("http://127.0.0.1:1/goods.htm?id=7");
		assertTrue(deliver(c2, url));
		waitFor(() -> lastUrl(p.mPage).startsWith("javascript:window.AdmsScanCallBack__"));
		assertEquals("http://127.0.0.1:1/goods.htm?id=7", new JSONObject(answer(p.mPage, "window.AdmsScanCallBack__")).getString("barcode"));

		wjs.admsScan();
		s = started(p, Scanner.class);
		// Back before any code is found finishes the scanner and answers code -1 with empty
		// barcode and bartype.
		s.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(s.isFinishing());
		assertEquals("{\"code\":-1,\"barcode\":\"\",\"bartype\":\"\"}", answer(p.mPage, "window.AdmsScanCallBack__"));
	}
}
