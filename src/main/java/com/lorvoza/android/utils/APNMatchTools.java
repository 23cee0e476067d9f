package com.lorvoza.android.utils;

/** Normalises an access point name or type: lower case, without the "mdev" that disables it. */
public class APNMatchTools {
	public static String matchAPN(String s) {
		if (s == null)
			return "";
		s = s.toLowerCase();
		return s.endsWith("mdev") ? s.substring(0, s.length() - 4) : s;
	}
}
