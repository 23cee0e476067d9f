package com.talvirex.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;

/**
 * Helpers of the ENO protocol: request parameters, text and fixed-width integers. Integers are
 * little-endian and Unicode text is UTF-16LE, on the wire and in record sets alike.
 */
public class ENOUtils {

	/** Index of "name=" at a parameter boundary (start of the string or after '&'), or -1. */
	private static int paramIndex(String url, String name) {
		String key = name + "=";
		for (int i = url.indexOf(key); i >= 0; i = url.indexOf(key, i + 1)) {
			if (i == 0 || url.charAt(i - 1) == '&')
				return i;
		}
		return -1;
	}

	/** Value of parameter name up to the next '&', or null when absent. */
	public static String getURLParam(String url, String name) {
		if (url == null)
			return null;
		int i = paramIndex(url, name);
		if (i < 0)
			return null;
		int start = i + name.length() + 1;
		int end = url.indexOf('&', start);
		return end < 0 ? url.substring(start) : url.substring(start, end);
	}

	public static int getURLParam(String url, String name, int def) {
		try {
			return Integer.parseInt(getURLParam(url, name));
		} catch (Exception e) {
			return def;
		}
	}

	/** "true"/"1" or "false"/"0"; def when absent. */
	public static boolean getURLParam(String url, String name, boolean def) {
		String v = getURLParam(url, name);
		if (v == null)
			return def;
		return v.equals("true") || v.equals("1");
	}

	/** Replaces the value of name, or appends "&name=value" when the parameter is absent. */
	public static String replaceParam(String url, String name, String value) {
		int i = paramIndex(url, name);
		if (i < 0)
			return url + "&" + name + "=" + value;
		int start = i + name.length() + 1;
		int end = url.indexOf('&', start);
		return url.substring(0, start) + value + (end < 0 ? "" : url.substring(end));
	}

	/** Splits on the literal sep, keeping empty fields; null gives no fields. */
	public static String[] split(String s, String sep) {
		if (s == null)
			return new String[0];
		java.util.List<String> parts = new java.util.ArrayList<String>();
		int pos = 0;
		for (int i; (i = s.indexOf(sep, pos)) >= 0; pos = i + sep.length())
			parts.add(s.substring(pos, i));
		parts.add(s.substring(pos));
		return parts.toArray(new String[0]);
	}

	/** 0 neutral, 1 up or buy, 2 down or sell: from a signed number or a buy/sell text. */
	public static int getSign(String s) {
		if (s == null)
			return 0;
		s = s.trim();
		if (s.contains("买"))
			return 1;
		if (s.contains("卖") || s.startsWith("-"))
			return 2;
		try {
			return Double.parseDouble(s) > 0 ? 1 : 0;
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** Lower-case hex MD5 of the string's UTF-8 bytes. */
	public static String str2MD5(String s) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : d)
				sb.append(String.format("%02x", b & 0xFF));
			return sb.toString();
		} catch (Exception e) {
			return "";
		}
	}

	public static byte[] ascstr2Bytes(String s) {
		return bytes(s, "ISO-8859-1");
	}

	public static String bytes2Unistr(byte[] b, int off, int len) {
		return string(b, off, len, "UTF-16LE");
	}

	public static byte[] unistr2Bytes(String s) {
		return bytes(s, "UTF-16LE");
	}

	/** s in the named charset, one that every Java platform has. */
	static byte[] bytes(String s, String charset) {
		try {
			return s.getBytes(charset);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The bytes as text of the named charset, one that every Java platform has. */
	static String string(byte[] b, int off, int len, String charset) {
		try {
			return new String(b, off, len, charset);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public static short bytes2Short(byte[] b, int off) {
		return (short) ((b[off] & 0xFF) | (b[off + 1] << 8));
	}

	public static void short2Bytes(byte[] b, int off, short v) {
		b[off] = (byte) v;
		b[off + 1] = (byte) (v >> 8);
	}

	public static int bytes2Integer(byte[] b, int off) {
		return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8 | (b[off + 2] & 0xFF) << 16 | b[off + 3] << 24;
	}

	public static void integer2Bytes(byte[] b, int off, int v) {
		for (int i = 0; i < 4; i++)
			b[off + i] = (byte) (v >> (8 * i));
	}
}
