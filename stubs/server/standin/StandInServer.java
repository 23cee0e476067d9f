// Stand-in for the broker's quote and trade server: an HTTP server on 127.0.0.1 that takes one ENO
// packet per POST, checks the session, decrypts TC_ENCRYPT=36 parameters, calls the handler
// registered for tc_mfuncno/tc_sfuncno and answers with one ENO packet (zlib when asked).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class StandInServer {
	public static final int DEFAULT_PORT = 8600;

	private final Map<String, Handler> handlers = new ConcurrentHashMap<>();
	private final State state = new State();
	private HttpServer http;
	private ExecutorService pool;

	public static void main(String[] args) throws IOException {
		StandInServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
		System.out.println("stand-in listening on 127.0.0.1:" + s.port());
	}

	/** Starts a server on 127.0.0.1:port (0 = any free port) with all known functions registered. */
	public static StandInServer start(int port) throws IOException {
		StandInServer s = new StandInServer();
		SystemFunctions.register(s);
		QuoteFunctions.register(s);
		NewsFunctions.register(s);
		ServiceFunctions.register(s);
		TradeFunctions trade = TradeFunctions.register(s);
		BankFunctions.register(s, trade);
		IssueFunctions.register(s, trade);
		JtlFunctions.register(s, trade);
		FundFunctions.register(s, trade);
		MarginFunctions.register(s, trade);
		TokenFunctions.register(s, trade);
		s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		s.http.createContext("/", s::exchange);
		s.pool = Executors.newCachedThreadPool();
		s.http.setExecutor(s.pool);
		s.http.start();
		return s;
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	/** Adds or replaces the handler of function mfunc/sfunc. */
	public void register(int mfunc, int sfunc, Handler handler) {
		handlers.put(mfunc + "/" + sfunc, handler);
	}

	/** The handler of function mfunc/sfunc; null when none. */
	public Handler handler(int mfunc, int sfunc) {
		return handlers.get(mfunc + "/" + sfunc);
	}

	/** A data file from the class-path folder /standin/, as UTF-8 text. */
	public static String resource(String file) {
		try (InputStream in = StandInServer.class.getResourceAsStream("/standin/" + file)) {
			if (in == null)
				throw new IllegalStateException("missing resource /standin/" + file);
			String s = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			return s.startsWith("\uFEFF") ? s.substring(1) : s;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** The tab-separated rows of a data file, without blank lines and lines starting with '#'. */
	public static List<String[]> table(String file) {
		List<String[]> rows = new ArrayList<>();
		for (String line : resource(file).split("\r?\n")) {
			if (!line.isBlank() && !line.startsWith("#"))
				rows.add(line.split("\t", -1));
		}
		return rows;
	}

	/** Splits name=value&... into into; empty segments are skipped and a later name wins. */
	public static void parseParams(String s, Map<String, String> into) {
		for (String seg : s.split("&")) {
			int eq = seg.indexOf('=');
			if (eq >= 0)
				into.put(seg.substring(0, eq), seg.substring(eq + 1));
			else if (!seg.isEmpty())
				into.put(seg, "");
		}
	}

	private void exchange(HttpExchange ex) throws IOException {
		try (ex) {
			if (!"POST".equals(ex.getRequestMethod())) {
				ex.sendResponseHeaders(405, -1);
				return;
			}
			byte[] out = process(ex.getRequestBody().readAllBytes());
			ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
			ex.sendResponseHeaders(200, out.length);
			ex.getResponseBody().write(out);
		}
	}

	/** Answers one request packet with one reply packet. */
	byte[] process(byte[] body) {
		EnoPacket req;
		try {
			req = EnoPacket.decode(body);
		} catch (IllegalArgumentException e) {
			return EnoPacket.of(0, 0, Reply.INVALID, Reply.invalid("数据包无效：" + e.getMessage()).data, false).encode();
		}
		Map<String, String> params = new LinkedHashMap<>();
		Reply reply;
		try {
			reply = dispatch(req, params);
			if (reply.data == null || reply.data.length == 0)
				reply = Reply.error("服务器应答为空");
		} catch (Exception e) {
			reply = Reply.error("服务器错误：" + e);
		}
		EnoPacket out = EnoPacket.of(req.mfunc, req.sfunc, reply.flag, reply.data,
				"18".equals(params.get("supportCompress")));
		out.packageId = req.packageId;
		out.productVersion = req.productVersion;
		return out.encode();
	}

	private Reply dispatch(EnoPacket req, Map<String, String> params) throws Exception {
		if (req.encrypt != 0)
			return Reply.invalid("不支持的包体加密方式 " + req.encrypt);
		String text;
		try {
			text = new String(req.plainData(), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return Reply.invalid("数据无法解压：" + e.getMessage());
		}
		String reqData = null;
		int at = ("&" + text).indexOf("&TC_REQDATA="); // where "TC_REQDATA=" starts in text
		if (at >= 0) {
			reqData = text.substring(at + "TC_REQDATA=".length()).trim();
			text = text.substring(0, at);
		}
		parseParams(text, params);
		boolean login = "100".equals(params.get("tc_mfuncno")) && "1".equals(params.get("tc_sfuncno"));
		State.Session session = state.session(params.get("TC_SESSION"));
		if (session == null && !login)
			return Reply.relogin();
		String mode = params.getOrDefault("TC_ENCRYPT", "0");
		if ("36".equals(mode)) {
			if (session == null || reqData == null)
				return Reply.invalid("请求无法解密");
			try {
				byte[] plain = decrypt(reqData, session.key, params.get("TC_REQLENGTH"));
				parseParams(new String(plain, StandardCharsets.UTF_8), params);
			} catch (GeneralSecurityException | IllegalArgumentException e) {
				return Reply.invalid("请求解密失败");
			}
		} else if (!"0".equals(mode)) {
			return Reply.invalid("不支持的加密方式 " + mode);
		}
		// the app URL-encodes the trade password, which may hold "&" or "="
		params.computeIfPresent("trdpwd", (k, v) -> URLDecoder.decode(v, StandardCharsets.UTF_8));
		int mfunc, sfunc;
		try {
			mfunc = Integer.parseInt(params.get("tc_mfuncno").trim());
			sfunc = Integer.parseInt(params.get("tc_sfuncno").trim());
		} catch (NullPointerException | NumberFormatException e) {
			return Reply.invalid("缺少或无效的功能号");
		}
		Handler h = handlers.get(mfunc + "/" + sfunc);
		if (h == null)
			return Reply.error("不支持的功能号 " + mfunc + "/" + sfunc);
		return h.handle(new Request(mfunc, sfunc, params, session, state));
	}

	/**
	 * Base64, then Blowfish/ECB/NoPadding with the session key; keeps the first TC_REQLENGTH bytes.
	 * The client pads with zero bytes, so a non-zero pad byte means a wrong key.
	 */
	private static byte[] decrypt(String base64, byte[] key, String reqLength) throws GeneralSecurityException {
		byte[] enc = Base64.getDecoder().decode(base64.replaceAll("\\s", ""));
		int n = Integer.parseInt(reqLength == null ? "" : reqLength.trim());
		if (enc.length % 8 != 0 || n < 0 || n > enc.length)
			throw new IllegalArgumentException("bad TC_REQDATA length");
		Cipher c = Cipher.getInstance("Blowfish/ECB/NoPadding");
		c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "Blowfish"));
		byte[] plain = c.doFinal(enc);
		for (int i = n; i < plain.length; i++) {
			if (plain[i] != 0)
				throw new IllegalArgumentException("bad padding");
		}
		return Arrays.copyOf(plain, n);
	}
}
