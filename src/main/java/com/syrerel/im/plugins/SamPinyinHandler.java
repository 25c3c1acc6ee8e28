/*
 * Converts Chinese text to pinyin with pinyin4j and derives a one-letter index key from it.
 */
package com.syrerel.im.plugins;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;

/**
 * 汉字转拼音（大写、无声调）
 */
public class SamPinyinHandler {
	/**
	 * Shared by all calls and set up once: uppercase, no tone marks, and ü written as v.
	 */
	private static HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
	static {
		format.setCaseType(HanyuPinyinCaseType.UPPERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		format.setVCharType(HanyuPinyinVCharType.WITH_V);
	}

	/**
	 * Pinyin of every Chinese character (first reading of a polyphone), other characters
	 * upper-cased as they are: "张三a" gives "ZHANGSANA".
	 */
	public static String getPinYin(String s) {
		StringBuilder sb = new StringBuilder();
		for (char c : s.toCharArray()) {
			String[] py = null;
			try {
				py = PinyinHelper.toHanyuPinyinStringArray(c, format);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// A character with no reading, such as a non-Chinese one, or a failed lookup keeps the
			// character itself, upper-cased.
			sb.append(py != null && py.length > 0 ? py[0] : String.valueOf(Character.toUpperCase(c)));
		}
		return sb.toString();
	}

	/**
	 * First letter A-Z of the pinyin of the first character, or "#" for anything else.
	 */
	public static String getFirstPinYinLetter(String s) {
		// Only the first character is converted. An empty string gives "", which then becomes '#'.
		String py = getPinYin(s.length() > 0 ? s.substring(0, 1) : "");
		char c = py.length() > 0 ? py.charAt(0) : '#';
		// Digits, symbols and empty input all map to "#", e.g. "3号" gives "#".
		return c >= 'A' && c <= 'Z' ? String.valueOf(c) : "#";
	}
}
