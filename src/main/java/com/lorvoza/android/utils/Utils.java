package com.lorvoza.android.utils;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** Checks of user input, and the encryption of stored token seeds. */
public class Utils {
	/** A pinyin abbreviation of a stock name: letters only. */
	public static boolean isStkPY(String s) {
		return s.length() > 0 && s.matches("[A-Za-z]+");
	}

	/** A real date written yyyyMMdd. */
	public static boolean checkDate(String s) {
		java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyyMMdd");
		f.setLenient(false);
		try {
			return s.length() == 8 && f.parse(s) != null;
		} catch (java.text.ParseException e) {
			return false;
		}
	}

	/** Triple-DES (ECB, PKCS5) encryption of data with a 24-byte key; the stored token seeds. */
	public static byte[] encryptMode(byte[] key, byte[] data) {
		return desede(Cipher.ENCRYPT_MODE, key, data);
	}

	public static byte[] decryptMode(byte[] key, byte[] data) {
		return desede(Cipher.DECRYPT_MODE, key, data);
	}

	private static byte[] desede(int mode, byte[] key, byte[] data) {
		try {
			Cipher c = Cipher.getInstance("DESede/ECB/PKCS5Padding");
			c.init(mode, new SecretKeySpec(key, "DESede"));
			return c.doFinal(data);
		} catch (Exception e) {
			return null;
		}
	}

	/** Digits only. */
	public static boolean isNumeric(String s) {
		return s.length() > 0 && s.matches("[0-9]+");
	}

	public static boolean isAlphabeticOrNumberic(String s) {
		return s.length() > 0 && s.matches("[A-Za-z0-9]+");
	}

	/** Null or no characters. */
	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}
}
