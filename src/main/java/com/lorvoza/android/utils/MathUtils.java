package com.lorvoza.android.utils;

import java.util.Locale;

/** Number helpers of the chart views. */
public class MathUtils {
	/** The nearest whole number, as Math.rint (halves go to the even neighbour). */
	public static float rint(float f) {
		return (float) Math.rint(f);
	}

	/** A price with 2 decimals, for example 10.2 gives "10.20". */
	public static String getFormatNum(double d) {
		return String.format(Locale.US, "%.2f", d);
	}
}
