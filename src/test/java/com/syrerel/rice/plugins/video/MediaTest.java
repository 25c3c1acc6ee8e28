/*
 * Tests recording, playback, video and speech recognition started from page bridges, checking each
 * answer the page callback receives. Robolectric shadows play the devices. record writes bytes to
 * the MediaRecorder's output path, ShadowMediaPlayer gets per-file media info or errors, and
 * surface raises a SurfaceView's callbacks. ShadowAudioRecord feeds prepared samples to Stt.
 * Speech reaches a local python stub through the http.proxyHost and http.proxyPort system
 * properties. For that reason tearDown clears those properties, the audio source and the login
 * flag, and stops the stub process.
 */
package com.syrerel.rice.plugins.video;

import static com.syrerel.rice.Shells.*;
import static com.syrerel.szmfh.Steps.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.webkit.WebView;
import android.widget.TextView;

import com.syrerel.rice.AdmsApp;
import com.syrerel.rice.Explorer;
import com.syrerel.rice.JScript;
import com.syrerel.rice.R;
import com.syrerel.rice.lib.SacApp;
import com.syrerel.rice.plugins.Apath;
import com.syrerel.rice.plugins.NewPage;
import com.syrerel.rice.webkit.WebJavaScript;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Audio recording and playing, video, speech to text: from the page's bridge call to its callback. */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {
	private static final String PAGE = "http://127.0.0.1:1/bin/form.htm";
	/**
	 * The speech stub process, when one is started; tearDown destroys it.
	 */
	private Process speech;

	@After
	public void tearDown() {
		AdmsApp.logined = false;
		ShadowAudioRecord.clearSource();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		if (speech != null) speech.destroy();
	}

	/** Acts as the device: the recorder of a, recording, writes bytes to its output file. */
	private static File record(Activity a, int bytes) throws Exception {
		// Reads the activity's mMR field and asserts it is already recording, so the output path
		// being written is the live one.
		MediaRecorder mr = ReflectionHelpers.getField(a, "mMR");
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(mr).getState());
		File f = new File(shadowOf(mr).getOutputPath());
		// These bytes stand in for the recording; the answered size must equal their count.
		Files.write(f.toPath(), new byte[bytes]);
		return f;
	}

	@Test
	public void recorderAnswersTheRecordingCancelDeletesItAndOptionsWithoutNameAreRefused() throws Exception {
		Explorer exp = loggedInExplorer();
		WebView web = exp.browser.getWebView();
		JScript js = bridge(web);
		String dir = Apath.getCameraor();
		js.admsVideo("{\"type\":2,\"path\":\"" + dir + "\",\"name\":\"memo\"}");
		Recorder r = started(exp, Recorder.class);
		assertEquals("正在录音...", ((TextView) r.findViewById(R.id.titlebar_txt)).getText().toString());
		File memo = record(r, 1200);
		r.findViewById(R.id.recorder_save).performClick();
		assertTrue(r.isFinishing());
		JSONObject a = new JSONObject(answer(web, "window.AdmsVideoCallBack__"));
		assertEquals(1, a.getInt("code"));
		// The recording file is dir plus the given name with .amr appended.
		assertEquals(memo.getPath(), dir + "memo.amr");
		assertEquals(memo.getPath(), a.getString("path"));
		assertEquals("memo.amr", a.getString("name"));
		assertEquals("1200", a.getString("size"));
		assertEquals("00:00:00", a.getString("times"));

		js.admsVideo("{\"type\":2,\"path\":\"" + dir + "\",\"name\":\"memo2\"}");
		r = started(exp, Recorder.class);
		File memo2 = record(r, 800);
		// Cancel answers -1 and deletes memo2, but leaves the earlier saved memo in place.
		r.findViewById(R.id.recorder_cancle).performClick();
		a = new JSONObject(answer(web, "window.AdmsVideoCallBack__"));
		assertEquals(-1, a.getInt("code"));
		assertEquals("", a.getString("path"));
		assertFalse(memo2.exists());
		assertTrue(memo.exists());

		// Options without name are refused at once: the Recorder finishes and answers -1 with the
		// parsing message.
		js.admsVideo("{\"type\":2,\"path\":\"" + dir + "\"}");
		r = started(exp, Recorder.class);
		assertTrue(r.isFinishing());
		a = new JSONObject(answer(web, "window.AdmsVideoCallBack__"));
		assertEquals(-1, a.getInt("code"));
		assertEquals("解释参数错误", a.getString("message"));
	}

	/** Lets looper time pass in steps until done holds. */
	private static void passUntil(BooleanSupplier done) throws Exception {
		// Each attempt advances fake looper time by 100 ms, so timed playback events scheduled on
		// the main looper can fire.
		waitFor(() -> {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			return done.getAsBoolean();
		});
	}

	@Test
	public void playAudioPlaysFilesBesideThePageToTheEndAndReportsAMissingOne() throws Exception {
		Explorer exp = loggedInExplorer();
		WebView web = exp.browser.getWebView();
		JScript js = bridge(web);
		// The audio files sit in the same folder as the home page, and playAudio is given only
		// their bare names.
		File dir = new File(SacApp.getHomeUrl()).getParentFile();
		for (String n : new String[] { "ding.amr", "dong.amr" }) {
			File f = new File(dir, n);
			Files.write(f.toPath(), new byte[64]);
			// MediaInfo(400, 0) registers a 400 ms clip with no preparation delay under this
			// file's data source, so playback ends after 400 ms of looper time.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(exp, Uri.parse(f.getPath())), new ShadowMediaPlayer.MediaInfo(400, 0));
			js.playAudio(n);
			passUntil(() -> lastUrl(web).startsWith("javascript:window.playAudioCallBack__"));
			assertEquals("{\"code\":\"1\",\"message\":\"\"}", answer(web, "window.playAudioCallBack__"));
			// Reloading the page clears the last URL, so the next loop pass does not see the
			// previous callback.
			web.loadUrl("file://" + SacApp.getHomeUrl()); // the page again, no answer yet
		}
		// the player breaks off while playing, or cannot open the file: -1, and nothing after it
		File cut = new File(dir, "cut.amr"), bad = new File(dir, "bad.amr");
		ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(400, 0);
		// The player reports an error 100 ms into playback, with what 1 and extra 0.
		info.scheduleErrorAtOffset(100, 1, 0);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(exp, Uri.parse(cut.getPath())), info);
		// bad.amr throws an IOException as soon as the player opens it.
		ShadowMediaPlayer.addException(DataSource.toDataSource(exp, Uri.parse(bad.getPath())), new IOException());
		for (File f : new File[] { cut, bad }) {
			Files.write(f.toPath(), new byte[64]);
			js.playAudio(f.getName());
			passUntil(() -> lastUrl(web).startsWith("javascript:window.playAudioCallBack__"));
			// Another second of looper time passes, so a later completion would overwrite the
			// answer; the -1 answer must stay.
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
			assertEquals("{\"code\":\"-1\",\"message\":\"播放出现异常...\"}", answer(web, "window.playAudioCallBack__"));
			web.loadUrl("file://" + SacApp.getHomeUrl());
		}
		js.playAudio("lost.amr");
		// A missing file is answered without playing anything, and the message includes its full
		// path.
		assertEquals("文件不存在[" + dir + "/lost.amr]", new JSONObject(answer(web, "window.playAudioCallBack__")).getString("message"));
	}

	/** The surface of a's SurfaceView comes up, as the window would bring it. */
	private static void surface(Activity a, int id) {
		ShadowSurfaceView.FakeSurfaceHolder h = shadowOf((SurfaceView) a.findViewById(id)).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback c : h.getCallbacks()) {
			c.surfaceCreated(h);
			// Reports a 640x480 surface right after creating it.
			c.surfaceChanged(h, 0, 640, 480);
		}
	}

	@Test
	public void videoRecordsFromThePreviewingCameraAndBackCancels() throws Exception {
		NewPage p = newPage(PAGE);
		WebJavaScript js = bridge(p.mPage);
		String dir = Apath.getCameraor() + "video";
		// Type 1 records video, while type 2, in the recorder test, records audio.
		js.admsVideo("{\"type\":1,\"path\":\"" + dir + "\",\"name\":\"clip\"}");
		Video v = started(p, Video.class);
		surface(v, R.id.surfaceview);
		Camera camera = ReflectionHelpers.getField(v, "camera");
		// The camera is opened and previewing as soon as the surface is up.
		assertTrue(shadowOf(camera).isPreviewing());
		v.findViewById(R.id.start).performClick();
		assertEquals("正在录像...", ((TextView) v.findViewById(R.id.titlebar_txt)).getText().toString());
		MediaRecorder mr = ReflectionHelpers.getField(v, "mMR");
		// Recording reuses the previewing camera rather than opening another one.
		assertSame(camera, shadowOf(mr).getCamera());
		assertEquals(MediaRecorder.VideoSource.CAMERA, shadowOf(mr).getVideoSource());
		File clip = record(v, 4096);
		v.findViewById(R.id.stop).performClick();
		assertTrue(v.isFinishing());
		JSONObject a = new JSONObject(answer(p.mPage, "window.AdmsVideoCallBack__"));
		assertEquals(1, a.getInt("code"));
		// The answered path joins dir, a slash and the name with .mp4.
		assertEquals(dir + "/clip.mp4", a.getString("path"));
		assertEquals(".mp4", a.getString("ext"));
		assertEquals("4096", a.getString("size"));
		assertTrue(clip.isFile());

		js.admsVideo("{\"type\":1,\"path\":\"" + dir + "\",\"name\":\"clip2\"}");
		v = started(p, Video.class);
		surface(v, R.id.surfaceview);
		v.findViewById(R.id.start).performClick();
		File clip2 = record(v, 2048);
		// Back during recording answers -1 and deletes the partial clip.
		v.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(-1, new JSONObject(answer(p.mPage, "window.AdmsVideoCallBack__")).getInt("code"));
		assertFalse(clip2.exists());

		js.admsVideo("{\"path\":\"" + dir + "\",\"name\":\"clip3\"}"); // no type: refused by the bridge
		assertEquals("{\"code\":\"-1\",\"message\":\"读取参数失败\"}", answer(p.mPage, "window.AdmsVideoCallBack__"));
	}

	/** The speech service stand-in, reached through the http proxy setting. */
	private void speechService(boolean up) throws Exception {
		// Without the stub, the proxy port stays 1, and the network-failure test expects speech
		// requests to fail there.
		String port = "1";
		if (up) {
			// --port 0 lets the stub choose a port; its first output line ends with :port, and
			// that text is parsed after the last colon.
			speech = new ProcessBuilder("python3", "stubs/speech/speech_server.py", "--port", "0").redirectErrorStream(true).start();
			String line = new BufferedReader(new InputStreamReader(speech.getInputStream())).readLine();
			port = line.substring(line.lastIndexOf(':') + 1);
		}
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", port);
	}

	/** 16-bit mono samples of a clip the speech service knows. */
	private static byte[] clip(String name) throws Exception {
		byte[] wav = Files.readAllBytes(Paths.get("stubs/speech/data", name));
		// Skips the 44-byte header of a plain PCM WAV file, leaving only the samples.
		return Arrays.copyOfRange(wav, 44, wav.length);
	}

	/** Presses 说话 while the microphone hears pcm, then silence; waits for what Stt shows after. */
	private static String say(final Stt s, final byte[] pcm) throws Exception {
		final AtomicInteger heard = new AtomicInteger();
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] b, int off, int n, boolean blocking) {
				// Tracks how many bytes have been read so far, so successive reads walk through
				// pcm in order.
				int at = heard.getAndAdd(n);
				// Each buffer starts as silence and gets whatever pcm remains, so once pcm is used
				// up only silence follows.
				Arrays.fill(b, off, off + n, (byte) 0);
				if (at < pcm.length) System.arraycopy(pcm, at, b, off, Math.min(n, pcm.length - at));
				try {
					// 16 kHz of 16-bit samples is 32 bytes per millisecond: a 3200-byte read
					// sleeps 100 ms.
					Thread.sleep(n / 32); // as long as 16 kHz 16-bit audio takes to come in
				} catch (InterruptedException e) {
				}
				return n;
			}
		});
		final TextView text = s.findViewById(R.id.stt_text);
		s.findViewById(R.id.recorder_start).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("请您说话...", text.getText().toString());
		// Waits until all of pcm has been read and silence has begun.
		waitFor(() -> heard.get() > pcm.length);
		// Three seconds of looper time let the timed steps that follow the silence run.
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		// Waits until the text no longer starts with 正在, that is, until processing is finished.
		waitFor(() -> !text.getText().toString().startsWith("正在"));
		return text.getText().toString();
	}

	@Test
	public void speechIsRecordedSentAsMonoWavAndTheLastRecognizedTextAnswersThePage() throws Exception {
		speechService(true);
		Explorer exp = loggedInExplorer();
		WebView web = exp.browser.getWebView();
		JScript js = bridge(web);
		js.openRecognizer();
		Stt s = started(exp, Stt.class);
		// Two utterances in turn; only the last one recognized, 查询库存, is sent to the page when ok
		// is pressed.
		assertEquals("您是否说：打开订单", say(s, clip("order.wav")));
		assertEquals("您是否说：查询库存", say(s, clip("stock.wav")));
		s.findViewById(R.id.recorder_ok).performClick();
		assertTrue(s.isFinishing());
		assertEquals("{\"code\":1,\"message\":\"\",\"result\":\"查询库存\"}", answer(web, "window[\"cbRecognizer__\"]"));

		NewPage p = newPage(PAGE);
		WebJavaScript wjs = bridge(p.mPage);
		wjs.openRecognizer();
		s = started(p, Stt.class);
		// Empty pcm means only silence is heard, which ends in the cannot-recognize text, and ok
		// then answers -1.
		assertEquals("无法识别,请重试...", say(s, new byte[0]));
		s.findViewById(R.id.recorder_ok).performClick();
		assertEquals("{\"code\":-1,\"message\":\"\",\"result\":\"\"}", answer(p.mPage, "window[\"cbRecognizer__\"]"));
	}

	@Test
	public void speechWithoutTheServiceSaysTheNetworkFailedAndBackCancels() throws Exception {
		speechService(false);
		NewPage p = newPage(PAGE);
		WebJavaScript js = bridge(p.mPage);
		js.openRecognizer();
		Stt s = started(p, Stt.class);
		// With no service reachable the text reports a network failure, and Back then answers -1
		// with an empty result.
		assertEquals("分析失败，网络中断！", say(s, clip("order.wav")));
		s.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("{\"code\":-1,\"message\":\"\",\"result\":\"\"}", answer(p.mPage, "window[\"cbRecognizer__\"]"));
	}
}
