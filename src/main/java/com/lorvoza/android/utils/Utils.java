package com.lorvoza.android.utils;

/** Checks of user input. */
public class Utils {
	/** A pinyin abbreviation of a stock name: letters only. */
	public static boolean isStkPY(String s) {
		return s.length() > 0 && s.matches("[A-Za-z]+");
	}

	public static boolean isAlphabeticOrNumberic(String s) {
		return s.length() > 0 && s.matches("[A-Za-z0-9]+");
	}
}
