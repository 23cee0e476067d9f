package com.talvirex.kjava.system;

import java.util.Timer;
import java.util.TimerTask;

/** One-shot delayed call of TimeoutNotify.onTimeoutNotify(id) on a timer thread. */
public class ENOTimeout {
	private static final Timer timer = new Timer("ENOTimeout", true);

	public static void wakeupAfter(final TimeoutNotify who, final int id, long millis) {
		timer.schedule(new TimerTask() {
			public void run() {
				who.onTimeoutNotify(id);
			}
		}, millis);
	}
}
