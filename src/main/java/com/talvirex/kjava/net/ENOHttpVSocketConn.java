package com.talvirex.kjava.net;

/** ENOHttpConn over a connection that is kept alive between requests. */
public class ENOHttpVSocketConn extends ENOHttpConn {
	public ENOHttpVSocketConn(String host, int port) {
		super(host, port);
	}

	public boolean isKeepAlive() {
		return true;
	}

	public void close() {
		http = null;
	}
}
