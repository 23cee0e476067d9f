package com.talvirex.ENOCoder;

/** Standard base64 with '=' padding. */
public class base64 {
	public static char[] encode(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data).toCharArray();
	}
}
