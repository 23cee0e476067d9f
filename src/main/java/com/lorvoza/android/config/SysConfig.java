package com.lorvoza.android.config;

import android.view.animation.AlphaAnimation;
import android.view.animation.LayoutAnimationController;

/** Built-in configuration: version, server defaults and connection type. */
public class SysConfig {
	/** [0,3) is the program version and from 6 on the menu/data version. */
	public static String getSysVer() {
		return "3.6.2.0.0.1";
	}

	public static boolean isDebug() {
		return false;
	}

	/** Text of the registration SMS. */
	public static String getRegSms() {
		return "ZC";
	}

	public static LayoutAnimationController getLayoutAnimation() {
		AlphaAnimation fade = new AlphaAnimation(0f, 1f);
		fade.setDuration(300);
		return new LayoutAnimationController(fade);
	}

	/** Address of program updates; "" means the built-in fallback. */
	public static String getUpdatePath() {
		return "";
	}

	/** Default of record 1: the server runs on this machine. */
	public static String getServerAdd() {
		return "127.0.0.1";
	}

	/** Default of record 2. */
	public static String getServerPort() {
		return "8600";
	}

	public static int getNetType() {
		return 1;
	}

	/** Connection type 2: HTTP, direct (type 1 goes through the operator's proxy). */
	public static int getConnectType() {
		return 2;
	}
}
