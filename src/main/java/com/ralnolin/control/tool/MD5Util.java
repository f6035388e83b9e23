package com.ralnolin.control.tool;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests as lower-case hex text.
 */
public class MD5Util {

	/**
	 * The MD5 of the text's UTF-8 bytes, 32 lower-case hex digits; null for null.
	 */
	public static String MD5(String text) {
		if (text == null) {
			return null;
		}
		try {
			return hex(MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8")));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The signature of request parameters (e.g. phone + device id) that the server checks: the MD5
	 * of the text, as MD5 gives it.
	 */
	public static String sign(String text) {
		return MD5(text);
	}

	static String hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
		}
		return sb.toString();
	}
}
