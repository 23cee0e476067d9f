package com.talvirex.kjava.system;

/** Called back by ENOTimeout. */
public interface TimeoutNotify {
	void onTimeoutNotify(int id);
}
