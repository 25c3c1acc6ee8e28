/*
 * Turns expression codes in text into inline images. Each code is looked up by reflection on
 * R.drawable, as the field whose name equals the lowercased match.
 */
package com.syrerel.im.plugins;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;

import com.syrerel.rice.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 表情转换：文本中的表情代码（f000..f106）换成同名图片
 */
public class ExpressionUtil {

	/**
	 * Each match of regex is shown as the drawable of the same name. A match with no such
	 * drawable (e.g. "f107") stays as text.
	 */
	public static SpannableString getExpressionString(Context context, String text, String regex) {
		SpannableString spannableString = new SpannableString(text);
		Matcher matcher = Pattern.compile(regex, Pattern.CASE_INSENSITIVE).matcher(spannableString);
		while (matcher.find()) {
			try {
				// Lowercased because matching ignores case but Android resource names are
				// lowercase. A missing field throws and is caught, which leaves that match as
				// text.
				int resId = R.drawable.class.getDeclaredField(matcher.group().toLowerCase()).getInt(null);
				// Exclusive at both ends, so text typed next to the image is not drawn as part of
				// it.
				spannableString.setSpan(new ImageSpan(context, resId), matcher.start(), matcher.end(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return spannableString;
	}
}
