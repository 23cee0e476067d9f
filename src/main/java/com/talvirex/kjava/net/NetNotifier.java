package com.talvirex.kjava.net;

/** Receives progress texts of the network worker. */
public interface NetNotifier {
	void onNotify(String msg);
}
