/*
 * Encodes bytes as standard base64 on one line, without line breaks.
 */
package com.talvirex.ENOCoder;

/** Standard base64 with '=' padding. */
public class base64 {
	public static char[] encode(byte[] data) {
		return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP).toCharArray();
	}
}
