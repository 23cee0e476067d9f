package com.talvirex.kjava.net;

/**
 * One connection to the server. After getData, ENOFlag is the reply's return flag (0 ok, 100 log
 * in again, -1 invalid, other: error text in the data), and Encrypt and Compress the modes the
 * returned data still has (0: already decoded).
 */
public abstract class ENONetConnection {
	/** The operator's WAP proxy of connection type 1; here a proxy on this machine. */
	public static final String CMCC_HTTPPROXY = "127.0.0.1:3128";

	public byte Encrypt;
	public byte Compress;
	public byte ENOFlag;
	public String host;
	public int port;
	public String proxy;
	public String errMsg = "";
	/** The bytes of the last reply as the network carried them. */
	public int received;

	public ENONetConnection(String host, int port) {
		this.host = host;
		this.port = port;
	}

	/** Sends the request and returns the reply data, or null on failure (see getErrMsg). */
	public abstract byte[] getData(String key, byte[] request);

	public String getErrMsg() {
		return errMsg;
	}

	public boolean isKeepAlive() {
		return false;
	}

	/** host:port of an HTTP proxy, or null for a direct connection. */
	public void setProxyUrl(String proxyUrl) {
		proxy = proxyUrl;
	}

	public void close() {
	}
}
