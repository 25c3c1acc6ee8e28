/*
 * Plays one audio file on a separate thread and reports the outcome to a listener. play() starts a
 * thread on a new AudioPlay, and its run() creates and starts a MediaPlayer for the file's URI.
 * The outcome goes through the Handler, which passes the code as a string together with the shared
 * message field: 1 after completion, and -1 when the file can't be opened or playback fails.
 */
package com.syrerel.rice.plugins.video;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.syrerel.rice.comm.AdmsLog;

public class AudioPlay implements Runnable {
	private MediaPlayer mP = null;
	private Context context;
	private String mAudioFile = "";
	private String message = "";
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			mListener.callback(String.valueOf(msg.what), message);
		}
	};

	public AudioPlay(Context ctx, String file, AudioPlayListener l) {
		context = ctx;
		mListener = l;
		mAudioFile = file;
	}

	/**
	 * Field initializers run before the constructor body, so the listener passed in replaces this
	 * logging default.
	 */
	private AudioPlayListener mListener = new AudioPlayListener() {
		@Override
		public void callback(String code, String message) {
			AdmsLog.d(code + "=" + message);
		}
	};

	public static AudioPlay play(Context ctx, String audiofile,
			AudioPlayListener l) {
		AudioPlay mAp = new AudioPlay(ctx, audiofile, l);
		Thread mT = new Thread(mAp);
		mT.start();
		return mAp;
	}

	public interface AudioPlayListener {
		public void callback(String code, String message);
	}

	@Override
	public void run() {
		mP = MediaPlayer.create(context, Uri.parse(mAudioFile));
		if (mP == null) { // 文件无法解码
			message = "播放出现异常...";
			handler.sendEmptyMessage(-1);
			return;
		}
		mP.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer arg0) {
				mP.stop();
				mP.release();
				handler.sendEmptyMessage(1);
			}
		});
		mP.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			public boolean onError(MediaPlayer arg0, int arg1, int arg2) {
				mP.release();
				message = "播放出现异常...";
				handler.sendEmptyMessage(-1);
				return true; // 已处理, 不再回调 onCompletion
			}
		});
		mP.start();
	}
}
