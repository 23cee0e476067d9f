/*
 * Holds the settings of one alert or message: its title and text, given as a resource id or as a
 * string, the screen to start after it, a request code, extras and a thread flag. A static lookup
 * turns a screen index into its activity class.
 */
package com.lorvoza.android.param;

import android.os.Bundle;

import com.lorvoza.android.MainFrame;
import com.lorvoza.android.ui.Register;

/**
 * What BasicActivity.showAlert/showMessage show, and the activity (by index) that is started after
 * it: 1 the home grid, 2 registration; -1 closes the screen when the alert is dismissed.
 */
public class DialogParam {
	private int activity;
	private int reqCode;
	private int titleId;
	private String msg;
	private int msgId;
	private boolean mainThread;
	private Bundle extras;

	/**
	 * Index 2 gives Register, and every other value, including 0, 1 and -1, gives MainFrame.
	 */
	public static Class<?> getActivity(int index) {
		return index == 2 ? Register.class : MainFrame.class;
	}

	/**
	 * Sets every field back to 0, false or null, so a reused instance carries nothing over from
	 * the previous dialog.
	 */
	public void clear() {
		activity = 0;
		reqCode = 0;
		titleId = 0;
		msg = null;
		msgId = 0;
		mainThread = false;
		extras = null;
	}

	public void setActivity(int activity) {
		this.activity = activity;
	}

	public int getActivity() {
		return activity;
	}

	public void setReqCode(int reqCode) {
		this.reqCode = reqCode;
	}

	public int getReqCode() {
		return reqCode;
	}

	public void setTitleId(int titleId) {
		this.titleId = titleId;
	}

	public int getTitleId() {
		return titleId;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsgId(int msgId) {
		this.msgId = msgId;
	}

	public int getMsgId() {
		return msgId;
	}

	public void setMainThread(boolean mainThread) {
		this.mainThread = mainThread;
	}

	public boolean isMainThread() {
		return mainThread;
	}

	public void setExtras(Bundle extras) {
		this.extras = extras;
	}

	public Bundle getExtras() {
		return extras;
	}
}
