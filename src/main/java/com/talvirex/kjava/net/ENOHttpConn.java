/*
 * Wraps one request's query string in an ENO packet and POSTs it, either directly or through the
 * configured HTTP proxy. It then reads the whole reply, checks that it is complete and decodes it
 * with the same coder. Any failure returns null with errMsg set. The open connection stays in http
 * so that close can disconnect it.
 */
package com.talvirex.kjava.net;

import com.lorvoza.android.system.SystemHUB;
import com.talvirex.protocol.ENOCoder;
import com.talvirex.utils.ENOUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

/**
 * The request as one ENO packet POSTed to http://host:port/; the reply body is one ENO packet,
 * decoded (decompressed) by ENOCoder with the app's codec.
 */
public class ENOHttpConn extends ENONetConnection {
	public HttpURLConnection http;

	public ENOHttpConn(String host, int port) {
		super(host, port);
	}

	public byte[] getData(String key, byte[] request) {
		errMsg = "";
		try {
			// ISO-8859-1 maps each byte to one char, so the parameters can be read from the raw
			// request bytes.
			String cmd = new String(request, "ISO-8859-1");
			ENOCoder coder = new ENOCoder(ENOCoder.TERMTYPE_KJAVA, (short) 0, SystemHUB.getEncoder());
			// The function numbers come from the tc_mfuncno and tc_sfuncno parameters, with 0
			// passed as the default.
			byte[] packet = coder.Encode((short) ENOUtils.getURLParam(cmd, "tc_mfuncno", 0),
					(short) ENOUtils.getURLParam(cmd, "tc_sfuncno", 0), (short) 0, (short) 0, request);
			URL url = new URL("http", host, port, "/");
			if (proxy == null) {
				http = (HttpURLConnection) url.openConnection();
			} else {
				// The proxy string is host:port, split at its first colon.
				int colon = proxy.indexOf(':');
				http = (HttpURLConnection) url.openConnection(new Proxy(Proxy.Type.HTTP,
						new InetSocketAddress(proxy.substring(0, colon), Integer.parseInt(proxy.substring(colon + 1)))));
			}
			http.setConnectTimeout(10000);
			http.setReadTimeout(30000);
			http.setDoOutput(true);
			http.setRequestMethod("POST");
			http.setRequestProperty("Content-Type", "application/octet-stream");
			// Unless a subclass keeps the connection alive, the server is asked to close it after
			// the reply.
			if (!isKeepAlive())
				http.setRequestProperty("Connection", "close");
			OutputStream out = http.getOutputStream();
			out.write(packet);
			out.close();
			InputStream in = http.getInputStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			// Reads until the stream ends, so the body's length comes from the stream itself.
			for (int n; (n = in.read(b)) > 0;)
				buf.write(b, 0, n);
			in.close();
			byte[] reply = buf.toByteArray();
			received = reply.length;
			// A null from checkReceived means the packet is incomplete, and the caller gets the
			// incomplete-data message.
			byte[] p = coder.checkReceived(reply, reply.length);
			if (p == null) {
				errMsg = "数据接收不全。";
				return null;
			}
			byte[] data = coder.Decode(p);
			ENOFlag = coder.getReturnType();
			// The coder has already decrypted and decompressed the data, so both modes are
			// reported as 0.
			Encrypt = 0;
			Compress = 0;
			return data;
		} catch (Exception e) {
			errMsg = "连接失败：" + e.getMessage();
			return null;
		}
	}

	public void close() {
		if (http != null)
			http.disconnect();
		http = null;
	}
}
