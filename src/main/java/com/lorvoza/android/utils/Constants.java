package com.lorvoza.android.utils;

/** State and keys shared by the screens. */
public class Constants {
	/** Set by SystemHUB.exitApp: the reply still under way is dropped. */
	public static boolean isExitApp = false;
	/** Key of the extras Bundle that SystemHUB.switchToWnd hands to a screen. */
	public static final String EXTRAS = "extras";
	/** The phone token's usage text and risk notice, loaded from the server once. */
	public static String dynCodeInstructions = "", dynCodeRiskInfo = "";
	/** Key of the stored token seeds (Utils.encryptMode). */
	public static final byte[] keyBytes = "lorvoza-token-seed-key-1".getBytes();
	/** Keys of a quote row's cells: name, last, change %, change, volume, amount, open, high, low, code, code.exchid. */
	public static String[] fieldNames = { "f0", "f1", "f2", "f3", "f4", "f5", "f6", "f7", "f8", "f9", "f10" };
	/** Captions of those cells; [2] is the sort column's caption. */
	public static String[] m_tableFields = { "名称", "现价", "涨幅%", "涨跌", "总手", "金额", "今开", "最高", "最低", "代码", "市场代码" };
}
