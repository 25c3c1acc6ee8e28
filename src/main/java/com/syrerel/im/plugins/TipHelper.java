/*
 * Vibrates the device through the app-wide context, either for a given time or, when the stored
 * push style is "2", once briefly.
 */
package com.syrerel.im.plugins;

import android.content.Context;
import android.os.Vibrator;

import com.syrerel.rice.Config;
import com.syrerel.rice.lib.SacApp;

public class TipHelper {
	/**
	 * 震动指定时长
	 * 
	 * @param milliseconds 震动时长（毫秒）
	 */
	public static void Vibrate(long milliseconds) {
		Vibrator vib = (Vibrator) SacApp.mApp.getSystemService(Context.VIBRATOR_SERVICE);
		vib.vibrate(milliseconds);
	}

	/**
	 * 推送方式为震动时震动一次
	 */
	public static void Vibrate() {
		String pushstyle = Config.getString("pushstyle", "");
		if ("2".equals(pushstyle)) {
			Vibrator vib = (Vibrator) SacApp.mApp.getSystemService(Context.VIBRATOR_SERVICE);
			// No initial delay, then 100 ms on; a repeat index of -1 plays the pattern once.
			long[] pattern = { 0, 100 };
			vib.vibrate(pattern, -1);

		}
	}
}
