/*
 * Recognizes speech for a web page. Pressing start records 3 seconds of 16 kHz mono 16-bit PCM
 * from the microphone. A worker thread writes it to a raw file, wraps it as a WAV, posts that to a
 * Google speech endpoint and shows the first hypothesis. The worker never touches views; it posts
 * status text, button state and the final reply as messages to the main-thread Handler. Both
 * buttons stay disabled from start until the request ends. The OK button or the back key stops
 * recording, closes the screen and calls the JavaScript function named by the callback extra with
 * code, message and result.
 */
package com.syrerel.rice.plugins.video;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrerel.rice.AdmsApp;
import com.syrerel.rice.Explorer;
import com.syrerel.rice.IncUtil;
import com.syrerel.rice.R;
import com.syrerel.rice.lib.SacBrowser;
import com.syrerel.rice.plugins.Apath;
import com.syrerel.rice.webkit.WebPageActivity;
import com.syrerel.rice.webkit.Webs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 语音识别
 * 
 */
@SuppressWarnings("deprecation")
public class Stt extends Activity {
	/**
	 * Also fixed in the rate=16000 Content-Type of the recognition request and written into the
	 * WAV header, so all three must agree.
	 */
	private static int sampleRateInHz = 16000;// 采样率
	/**
	 * copyWaveFile writes channels = 1 into the header, and the header and byteRate assume 16 bits
	 * per sample, so these formats must stay as they are.
	 */
	private static int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;// 单声道
	private static int audioFormat = AudioFormat.ENCODING_PCM_16BIT;// 声音带宽
	private AudioRecord audioRecord; // 录音器
	private AnimationDrawable anim = null; // 录音动画
	/**
	 * Dotted JavaScript function name from the callback extra; jsFunction turns it into the call
	 * target.
	 */
	private String callback = "";
	/**
	 * Handler message codes: STT_TEXT carries status text, CALL_BACK a script string and
	 * SET_BUTTON a Boolean.
	 */
	private final int STT_TEXT = 1;
	private final int CALL_BACK = 2;
	private final int SET_BUTTON = 3;

	private Handler handler = new Handler() {
		public void handleMessage(Message m) {
			switch (m.what) {
			case STT_TEXT:
				sttText.setText(m.obj.toString());
				break;
			case CALL_BACK:
				// 将返回的识别结果给javascript
				Object object = AdmsApp.mApp.getObject(callUnique);
				if (object != null) {
					if (object instanceof Explorer) {
						((Explorer) object).sendMessage(SacBrowser.APP_CALL_JSCRIPT,
								m.obj.toString());
					} else if (object instanceof WebPageActivity) {
						((WebPageActivity) object).sendMessage(
								Webs.JSCRIPT_CALL,
								m.obj.toString());
					}
				}
				break;
			case SET_BUTTON:
				setEnabled((Boolean) m.obj);
				break;
			}
		}
	};

	/**
	 * Lets the recording and network threads change views. handleMessage runs on the thread that
	 * built the Handler, which is the activity's main thread.
	 */
	private void sendMessage(int what, Object message) {
		Message msg = new Message();
		msg.what = what;
		msg.obj = message;
		handler.sendMessage(msg);
	}

	/**
	 * Fixed length after which the timer set in start() ends recording.
	 */
	private final int times = 3000; // 录音时长，单位毫秒
	private int audioSource = MediaRecorder.AudioSource.MIC;// 音频输入-麦克风
	private int bufferSizeInBytes = 0;// 缓存变量(length)
	/**
	 * Written by stop() on the main thread and read by the loop in writeDateTOFile on the
	 * recording thread; volatile makes the loop see the change.
	 */
	private volatile boolean isRecord = false;// 设置正在录制的状态
	private TextView sttText = null;
	/**
	 * Stays empty until result() finds an utterance, and the OK button sends code -1 while it is
	 * empty.
	 */
	private String recorder_text = "";
	private String callUnique = null;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.stt);

		callUnique = this.getIntent().getStringExtra("call.unique");

		callback = this.getIntent().getStringExtra("callback");

		sttText = (TextView) findViewById(R.id.stt_text);

		Button save = (Button) findViewById(R.id.recorder_ok);
		save.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				if (recorder_text.length() > 0) {
					callback(1, "", recorder_text);
				} else {
					callback(-1, "", "");
				}
			}
		});

		Button starts = (Button) findViewById(R.id.recorder_start);
		starts.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				start();
			}
		});
	}

	private void setEnabled(boolean b) {
		Button starts = (Button) findViewById(R.id.recorder_start);
		Button stops = (Button) findViewById(R.id.recorder_ok);

		// Setting clickable to false keeps a second start, or an early OK, from running until the
		// request finishes and SET_BUTTON true arrives.
		starts.setClickable(b);
		stops.setClickable(b);
		if (b) {
			starts.setTextColor(this.getResources().getColor(R.color.stt_text));
			stops.setTextColor(this.getResources().getColor(R.color.stt_text));
		} else {
			starts.setTextColor(Color.parseColor("#cdcdcd"));
			stops.setTextColor(Color.parseColor("#cdcdcd"));
		}
	}

	private void start() {
		// Both messages are queued, so the text and buttons change only after start() returns to
		// the main loop.
		sendMessage(STT_TEXT, "请您说话...");
		sendMessage(SET_BUTTON, false);
		recorder_text = "";

		// 录音动画
		ImageView image = (ImageView) findViewById(R.id.recorder_doing);
		anim = (AnimationDrawable) image.getBackground();
		handler.post(new Runnable() {
			public void run() {
				// 开启图片的闪烁
				if (anim != null)
					anim.start();
			}
		});

		// 获得缓冲区字节大小
		bufferSizeInBytes = AudioRecord.getMinBufferSize(sampleRateInHz,
				channelConfig, audioFormat);
		// bufferSizeInBytes also sizes the read buffer in writeDateTOFile and the copy buffer in
		// copyWaveFile.
		audioRecord = new AudioRecord(audioSource, sampleRateInHz,
				channelConfig, audioFormat, bufferSizeInBytes);
		// isRecord has to be true before the thread starts, or its loop would end at once.
		// AudioRecordThread also copies audioRecord when it is constructed, so this order matters.
		audioRecord.startRecording();// 开始录制
		// 设置正在录制状态
		isRecord = true;
		// 创建一个录音线程
		new Thread(new AudioRecordThread()).start();

		// 等待times毫秒后结束录音并开始识别
		handler.postDelayed(new Runnable() {
			public void run() {
				// After times ms this ends the write loop; the worker thread then builds the WAV
				// and calls the recognizer.
				stop();
				sendMessage(STT_TEXT, "正在识别...");
			}
		}, times);
	}

	private void stop() {
		// 停止线程
		if (audioRecord != null) {
			isRecord = false;// 停止文件写入
			audioRecord.stop();// 停止录制
			audioRecord.release();// 释放资源
			// With the field null, a second stop(), such as one from callback after the timer has
			// run, skips the recorder.
			audioRecord = null;
		}
		// 录音动画
		if (anim != null && anim.isRunning()) {
			anim.stop();
		}
		anim = null;
	}

	// 将录音数据写入原始音频文件
	private void writeDateTOFile(AudioRecord record) {
		// new一个byte数组用来存一些字节数据，大小为缓冲区大小
		byte[] audiodata = new byte[bufferSizeInBytes];
		FileOutputStream fos = null;
		try {
			// The same raw file is reused, and an older one is deleted first.
			File file = new File(getRAW());
			if (file.exists()) {
				file.delete();
			}
			fos = new FileOutputStream(file);// 建立一个可存取字节的文件
		} catch (Exception e) {
			e.printStackTrace();
			// If the file can't be opened, nothing is read, but run() still goes on to conversion
			// and recognition.
			return;
		}
		while (isRecord == true) {
			int readsize = record.read(audiodata, 0, bufferSizeInBytes);
			if (AudioRecord.ERROR_INVALID_OPERATION != readsize) {
				try {
					fos.write(audiodata);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		try {
			fos.close();// 关闭写入流
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// 将pcm音频流转为wav文件
	private void copyWaveFile(String inFilename, String outFilename) {
		// Writes a 44-byte WAV header, then copies the raw PCM bytes unchanged. The RIFF size is
		// audio length + 36: the header minus the 8 bytes of the RIFF id and size field. byteRate
		// = 16 * 16000 * 1 / 8 = 32000 for the mono recording.
		FileInputStream in;
		FileOutputStream out;
		long totalAudioLen = 0;
		long l = totalAudioLen + 36;
		long longSampleRate = sampleRateInHz;
		int channels = 1;
		long byteRate = 16 * sampleRateInHz * channels / 8;
		byte[] data = new byte[bufferSizeInBytes];

		try {
			in = new FileInputStream(inFilename);
			out = new FileOutputStream(outFilename);
			// Example: 96000 bytes of PCM give a data chunk size of 96000 and a RIFF size of
			// 96036.
			totalAudioLen = in.getChannel().size();
			// 由于不包括RIFF和WAV
			long totalDataLen = totalAudioLen + 36;

			WriteWaveFileHeader(out, totalAudioLen, totalDataLen,
					longSampleRate, channels, byteRate);// 加入wav文件头

			int len;
			while ((len = in.read(data)) != -1) {
				out.write(data, 0, len);
			}

			in.close();
			out.close();
		} catch (FileNotFoundException e) {
			// Errors are only logged. webRecognizer still runs, and a missing WAV ends in its
			// catch with the network-failure text.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// 这里提供一个头信息。插入这些信息就可以得到可以播放的文件。
	// 为我为啥插入这44个字节，这个还真没深入研究，不过你随便打开一个wav
	// 音频的文件，可以发现前44个字节的数据结构基本上都是一样的
	private void WriteWaveFileHeader(FileOutputStream out, long totalAudioLen,
			long totalDataLen, long longSampleRate, int channels, long byteRate)
			throws IOException {
		byte[] header = new byte[44];
		header[0] = 'R'; // RIFF
		header[1] = 'I';
		header[2] = 'F';
		header[3] = 'F';
		// Each 32-bit field is written low byte first. For example, the sample rate 16000 (0x3E80)
		// becomes 0x80, 0x3E, 0, 0, and byteRate 32000 becomes 0x00, 0x7D, 0, 0.
		header[4] = (byte) (totalDataLen & 0xff);// 数据大小
		header[5] = (byte) ((totalDataLen >> 8) & 0xff);
		header[6] = (byte) ((totalDataLen >> 16) & 0xff);
		header[7] = (byte) ((totalDataLen >> 24) & 0xff);
		header[8] = 'W';// WAVE
		header[9] = 'A';
		header[10] = 'V';
		header[11] = 'E';
		// 'fmt '块
		header[12] = 'f'; // 'fmt '
		header[13] = 'm';
		header[14] = 't';
		header[15] = ' ';// 过渡字节
		// 数据大小
		header[16] = 16; // 4 bytes: size of 'fmt ' chunk
		header[17] = 0;
		header[18] = 0;
		header[19] = 0;
		// 编码方式 1为PCM编码格式
		header[20] = 1; // format = 1
		header[21] = 0;
		// 通道数
		header[22] = (byte) channels;
		header[23] = 0;
		// 采样率，每个通道的播放速度
		header[24] = (byte) (longSampleRate & 0xff);
		header[25] = (byte) ((longSampleRate >> 8) & 0xff);
		header[26] = (byte) ((longSampleRate >> 16) & 0xff);
		header[27] = (byte) ((longSampleRate >> 24) & 0xff);
		// 音频数据传送速率,采样率*通道数*采样深度/8
		header[28] = (byte) (byteRate & 0xff);
		header[29] = (byte) ((byteRate >> 8) & 0xff);
		header[30] = (byte) ((byteRate >> 16) & 0xff);
		header[31] = (byte) ((byteRate >> 24) & 0xff);
		// 确定系统一次要处理多少个这样字节的数据，确定缓冲区，通道数*采样位数/8
		header[32] = (byte) (channels * 16 / 8); // block align
		header[33] = 0;
		// 每个样本的数据位数
		header[34] = 16; // bits per sample
		header[35] = 0;
		// Data 块
		header[36] = 'd'; // data
		header[37] = 'a';
		header[38] = 't';
		header[39] = 'a';
		// Data chunk size: the raw PCM length only, without the 44 header bytes.
		header[40] = (byte) (totalAudioLen & 0xff);
		header[41] = (byte) ((totalAudioLen >> 8) & 0xff);
		header[42] = (byte) ((totalAudioLen >> 16) & 0xff);
		header[43] = (byte) ((totalAudioLen >> 24) & 0xff);
		out.write(header, 0, 44);
	}

	// 这里开启一个线程来边录音边写文件(是一个耗时的操作，所以重开一个线程)，不然项目会卡死的
	class AudioRecordThread implements Runnable {
		// 在 start() 中创建时取得录音器, stop() 置空字段后本线程仍用它
		private final AudioRecord record = audioRecord;

		/**
		 * Conversion runs only after the write loop ends, so the WAV holds the whole recording;
		 * recognition runs after it, so it posts that WAV.
		 */
		public void run() {
			// 写入数据即保存到文件
			writeDateTOFile(record);
			copyWaveFile(getRAW(), getWAV());// 这里得到可播放的音频文件
			// Called directly, so the network request also runs on this worker thread and not on
			// the main one.
			webRecognizer.run();
		}
	}

	private String getRAW() {
		// Fixed names, so every recording overwrites the previous raw and WAV files.
		return Apath.getCameraor() + "recongnizer.raw";
	}

	public String getWAV() {
		return Apath.getCameraor() + "recongnizer.wav";
	}

	Runnable webRecognizer = new Runnable() {
		@Override
		public void run() {
			try {
				sendMessage(STT_TEXT, "正在分析...");
				String url = "http://www.google.com/speech-api/v1/recognize?xjerr=1&client=chromium&lang=zh-CN&maxresults=1";
				URL uri = new URL(url);

				HttpURLConnection conn = (HttpURLConnection) uri
						.openConnection();
				// Read timeout 15 s and connect timeout 5 s; a timeout lands in the catch below.
				conn.setReadTimeout(15000);
				conn.setConnectTimeout(5000);
				conn.setDoInput(true);
				conn.setDoOutput(true);
				conn.setUseCaches(false);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("User-Agent", "Mozilla/5.0");
				// The body is the WAV file, header included, sent under this L16 16 kHz type.
				conn.setRequestProperty("Content-Type",
						"audio/L16; rate=16000");
				conn.connect();
				OutputStream os = conn.getOutputStream();

				FileInputStream fis = new FileInputStream(getWAV());
				byte[] buffer = new byte[8192];
				if (fis != null && fis.available() > 0) {
					while (true) {
						int leng = fis.read(buffer);
						if (leng > -1) {
							os.write(buffer, 0, leng);
						} else {
							os.flush();
							break;
						}
					}
				}
				fis.close();
				// Any status other than 200 only shows the retry text, and recorder_text stays
				// empty.
				if (conn.getResponseCode() == 200) {
					InputStream is = conn.getInputStream();
					StringBuffer sb = new StringBuffer();
					InputStreamReader isr = new InputStreamReader(is);
					BufferedReader rd = new BufferedReader(isr);
					while (true) {
						String line = rd.readLine();
						if (line == null)
							break;
						sb.append(line);
					}
					rd.close();
					isr.close();
					is.close();
					result(sb.toString());
				} else {
					sendMessage(STT_TEXT, "无法识别,请重试...");
				}
				os.close();
				conn.disconnect();
			} catch (Exception e) {
				e.printStackTrace();
				sendMessage(STT_TEXT, "分析失败，网络中断！");
			}
			// Outside the try, so the buttons come back whether recognition succeeded, was
			// rejected or failed.
			sendMessage(SET_BUTTON, true);
		}
	};

	/**
	 * Expects JSON with status and hypotheses; for {"status":0,"hypotheses":[{"utterance":"你好"}]}
	 * recorder_text becomes 你好. A status above 0 shows the retry text. An empty list or a parse
	 * error leaves the status line as it was.
	 */
	private void result(String result) {
		try {
			JSONObject mR = new JSONObject(result);
			int status = mR.getInt("status");
			if (status > 0) {
				sendMessage(STT_TEXT, "无法识别,请重试...");
				return;
			}
			JSONArray mA = mR.getJSONArray("hypotheses");
			if (mA.length() > 0) {
				JSONObject mU = mA.getJSONObject(0);
				if (mU != null) {
					recorder_text = mU.getString("utterance");
					sendMessage(STT_TEXT, "您是否说：" + recorder_text);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			callback(-1, "", "");
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	private void callback(int code, String message, String result) {
		stop();
		// The reply goes through the Handler, so it is delivered after finish() has been
		// requested.
		this.finish();

		// Example: code 1 with result 你好 gives {"code":1,"message":"","result":"你好"}.
		JSONObject mR = new JSONObject();
		IncUtil.JPut(mR, "code", code);
		IncUtil.JPut(mR, "message", message);
		IncUtil.JPut(mR, "result", result);

		// 将返回的识别结果给javascript
		sendMessage(CALL_BACK, jsFunction(callback) + "(" + mR.toString() + ")");
	}

	private static String jsFunction(String name) {
		StringBuilder sb = new StringBuilder("window");
		for (String part : String.valueOf(name).split("\\.", -1)) {
			sb.append('[')
					.append(JSONObject.quote(part).replace("%", "\\u0025"))
					.append(']');
		}
		return sb.toString();
	}

	@Override
	public void onDestroy() {
		AdmsApp.mApp.removeObject(callUnique);
		super.onDestroy();
	}
}
