/*
 * Writes each byte as two lower-case hex digits, high nibble first.
 */
package com.talvirex.ENOCoder;

/** Lower-case hex digits of bytes. */
public class Hex {
	public static String encode(byte[] data) {
		StringBuilder sb = new StringBuilder();
		for (byte b : data)
			sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
		return sb.toString();
	}
}
