/*
 * Base64 over the UTF-8 bytes of a string, with the alphabet and the pad character taken from
 * Shared.
 */
package com.syrerel.rice.b64;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

/**
 * Base64 编码/解码 (字符串按 UTF-8); 解码时不要求结尾的填充符
 */
public class Base64 {
	private static final Charset UTF8 = Charset.forName("UTF-8");

	public static String encode(String s) {
		byte[] b = s.getBytes(UTF8);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < b.length; i += 3) {
			int n = (b[i] & 0xff) << 16;
			if (i + 1 < b.length) n |= (b[i + 1] & 0xff) << 8;
			if (i + 2 < b.length) n |= b[i + 2] & 0xff;
			// Each 3-byte group becomes 24 bits and four 6-bit indexes. A short final group is
			// padded, e.g. 1 byte gives two characters and two pads.
			sb.append(Shared.chars.charAt(n >> 18 & 63));
			sb.append(Shared.chars.charAt(n >> 12 & 63));
			sb.append(i + 1 < b.length ? Shared.chars.charAt(n >> 6 & 63) : Shared.pad);
			sb.append(i + 2 < b.length ? Shared.chars.charAt(n & 63) : Shared.pad);
		}
		return sb.toString();
	}

	public static String decode(String s) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int n = 0, bits = 0;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == Shared.pad) break;
			int v = Shared.chars.indexOf(c);
			if (v < 0) continue; // 跳过换行等
			// Older bits shift out of n without harm, since each output reads only the 8 bits just
			// above the pending ones. Fewer than 8 leftover bits at the end are dropped.
			n = n << 6 | v;
			bits += 6;
			if (bits >= 8) {
				bits -= 8;
				out.write(n >> bits & 0xff);
			}
		}
		return new String(out.toByteArray(), UTF8);
	}
}
