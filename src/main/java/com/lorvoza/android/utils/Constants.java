package com.lorvoza.android.utils;

/** State and keys shared by the screens. */
public class Constants {
	/** Set by SystemHUB.exitApp: the reply still under way is dropped. */
	public static boolean isExitApp = false;
	/** Key of the extras Bundle that SystemHUB.switchToWnd hands to a screen. */
	public static final String EXTRAS = "extras";
}
