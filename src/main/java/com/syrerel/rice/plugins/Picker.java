/*
 * Shows Android date and/or time picker dialogs for a web page and reports the chosen value back
 * to it as a script call. The constructor turns the page's mask into a SimpleDateFormat pattern
 * and a dialog type. run hides the soft keyboard, then opens a time dialog, a date dialog, or a
 * date dialog that chains into the time dialog. Every dialog writes into the shared mCalendar, and
 * callback formats it and sends "window.<callback>('<value>')" to the hosting Explorer or
 * WebPageActivity.
 */
package com.syrerel.rice.plugins;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.syrerel.rice.Explorer;
import com.syrerel.rice.lib.SacBrowser;
import com.syrerel.rice.webkit.WebPageActivity;
import com.syrerel.rice.webkit.Webs;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * 日期插件
 */
public class Picker implements Runnable {
	private Context ctx = null;
	/**
	 * 日期格式
	 */
	private String mMask = "yyyy-MM-dd";
	private String callback = "";
	/**
	 * 类型 0 时间 1 日期 2 日期和时间
	 */
	private int mType = 1;
	/**
	 * Holds the current moment from construction. The dialogs open on its fields and each
	 * selection is written back into it, so a date and a time picked in sequence end up in one
	 * value.
	 */
	private Calendar mCalendar = java.util.Calendar.getInstance();
	/**
	 * Kept across calls so that showTime reuses an open dialog instead of stacking a second one.
	 * It is cleared after a time is set.
	 */
	TimePickerDialog tpd = null;

	public Picker(Context context, String mask, String callback) {
		ctx = context;
		this.callback = callback;
		String tMask = mask.trim();
		initMask(tMask);
	}

	@Override
	public void run() {

		try {
			// 隐藏软键盘
			InputMethodManager im = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
			View mView = null;
			if (ctx instanceof Explorer) {
				mView = ((Explorer) ctx).getCurrentFocus();
			}
			if (ctx instanceof WebPageActivity) {
				mView = ((WebPageActivity) ctx).getCurrentFocus();
			}
			if (mView != null) {
				im.hideSoftInputFromWindow(mView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		// 时间
		if (mType == 0) {
			showTime();
		}
		// 日期
		if (mType == 1) {
			new DatePickerDialog(ctx, new DatePickerDialog.OnDateSetListener() {
				@Override
				public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					mCalendar.set(year, monthOfYear, dayOfMonth);
					callback();
				}
			}, mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH), mCalendar.get(Calendar.DAY_OF_MONTH)).show();
		}
		// 日期和时间
		if (mType == 2) {
			new DatePickerDialog(ctx, new DatePickerDialog.OnDateSetListener() {
				@Override
				public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					mCalendar.set(year, monthOfYear, dayOfMonth);
					showTime();
				}
			}, mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH), mCalendar.get(Calendar.DAY_OF_MONTH)).show();
		}

	}

	/**
	 * 显示时间选择框
	 */
	private void showTime() {
		if (tpd == null) {
			tpd = new TimePickerDialog(ctx, new TimePickerDialog.OnTimeSetListener() {
				@Override
				public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
					mCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
					mCalendar.set(Calendar.MINUTE, minute);
					callback();
					// Dismissed and dropped after the callback so that the next showTime builds a
					// fresh dialog from the updated calendar.
					tpd.dismiss();
					tpd = null;
				}
			}, mCalendar.get(Calendar.HOUR_OF_DAY), mCalendar.get(Calendar.MINUTE), true);
		}
		if (!tpd.isShowing()) {
			tpd.show();
		}
	}

	/**
	 * 按格式输出所选日期时间
	 */
	private String getFormatTime() {
		String result = "";
		SimpleDateFormat mTml = null;
		try {
			mTml = new SimpleDateFormat(mMask);
			result += mTml.format(mCalendar.getTime());
		} catch (Exception e) {
			e.printStackTrace();
			// On a pattern that SimpleDateFormat rejects, the page receives this message in place
			// of a date.
			result = "格式不可识别[" + mMask + "]";
		}
		return result;
	}

	private void callback() {
		String jsBack = "window." + callback + "('" + getFormatTime() + "')";
		if (ctx instanceof Explorer) {
			((Explorer) ctx).sendMessage(SacBrowser.APP_CALL_JSCRIPT, jsBack);
		} else if (ctx instanceof WebPageActivity) {
			((WebPageActivity) ctx).sendMessage(Webs.JSCRIPT_CALL, jsBack);
		}
	}

	/**
	 * 根据掩码初始化日期格式和选择类型
	 */
	private void initMask(String mask) {
		// Only this fixed list of upper-case masks is accepted. Anything else, lower-case masks
		// included, falls back to full date and time in mode 2.
		if (mask.equals("HH") || mask.equals("HH:MI") || mask.equals("HH:MI:SS")
				|| mask.equals("YYYY") || mask.equals("YYYY-MM")
				|| mask.equals("YYYY-MM-DD") || mask.equals("YYYY-MM-DD HH")
				|| mask.equals("YYYY-MM-DD HH:MI")
				|| mask.equals("YYYY-MM-DD HH:MI:SS")
				|| mask.equals("YYYYMM") || mask.equals("YYYYMMDD")
				|| mask.equals("YYYYMMDD HH") || mask.equals("YYYYMMDD HH:MI")
				|| mask.equals("YYYYMMDD HH:MI:SS")
				|| mask.equals("YYYY.MM") || mask.equals("YYYY.MM.DD")
				|| mask.equals("YYYY.MM.DD HH") || mask.equals("YYYY.MM.DD HH:MI")
				|| mask.equals("YYYY.MM.DD HH:MI:SS")
				|| mask.equals("YYYY/MM") || mask.equals("YYYY/MM/DD")
				|| mask.equals("YYYY/MM/DD HH") || mask.equals("YYYY/MM/DD HH:MI")
				|| mask.equals("YYYY/MM/DD HH:MI:SS")
				) {
			// Example: "YYYY.MM.DD HH:MI" becomes "yyyy.MM.dd HH:mm". MM is left as the month, and
			// only MI turns into lower-case minutes.
			mMask = mask;
			mMask = mMask.replaceFirst("YYYY", "yyyy");
			mMask = mMask.replaceFirst("DD", "dd");
			mMask = mMask.replaceFirst("SS", "ss");
			mMask = mMask.replaceFirst("MI", "mm");
			// Later checks override earlier ones: HH alone gives 0, dd gives 1, and both give 2.
			// Masks with neither, such as "YYYY-MM", keep the default 1 and use the date dialog.
			if (mMask.indexOf("HH") > -1) {
				mType = 0;
			}
			if (mMask.indexOf("dd") > -1) {
				mType = 1;
			}
			if (mMask.indexOf("dd") > -1 && mMask.indexOf("HH") > -1) {
				mType = 2;
			}
		} else {
			mMask = "yyyy-MM-dd HH:mm:ss";
			mType = 2;
		}

	}

}
