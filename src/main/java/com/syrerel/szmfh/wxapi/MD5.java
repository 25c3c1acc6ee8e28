/*
 * Hashes the UTF-8 bytes of a string with MD5 and writes the 16-byte digest as 32 hex digits.
 */
package com.syrerel.szmfh.wxapi;

import java.security.MessageDigest;

/**
 * MD5 摘要, 返回小写十六进制 (签名时调用者再转大写)
 */
public class MD5 {

	public static String MD5Encode(String origin) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(origin.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : d) {
				// Each byte gives two digits, high nibble first. The & 15 drops the sign-extended
				// bits of a negative byte, so (byte)0xAB gives 'a' then 'b'.
				sb.append(Character.forDigit(b >> 4 & 15, 16)).append(Character.forDigit(b & 15, 16));
			}
			return sb.toString();
		} catch (Exception e) {
			// Java platforms must provide MD5 and UTF-8, so checked exceptions are only rethrown
			// unchecked.
			throw new RuntimeException(e);
		}
	}
}
