// Stand-in functions 100/1 (login, session key by RSA), 100/2 (menus "sys.menu" and configuration
// "sys.conf"), 100/3 (registration of a mobile) and 100/5 (the phone token's usage and risk texts), served
// from the data files in /standin/.
package standin;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Map;
import java.util.Set;
import javax.crypto.Cipher;

final class SystemFunctions {
	private final PrivateKey serverKey;
	private final String version;
	private final Map<String, String> texts = new HashMap<>();
	private final byte[] menusAndConf;

	private SystemFunctions() throws GeneralSecurityException {
		byte[] der = Base64.getMimeDecoder().decode(StandInServer.resource("server_key.txt").trim());
		serverKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
		version = StandInServer.resource("version.txt").trim();
		for (String[] r : StandInServer.table("texts.tsv"))
			texts.put(r[0], r.length > 1 ? r[1].replace("\\n", "\n") : "");
		menusAndConf = RecordSet.concat(menu(), conf());
	}

	static void register(StandInServer server) {
		SystemFunctions f;
		try {
			f = new SystemFunctions();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("bad server_key.txt", e);
		}
		server.register(100, 1, f::login);
		server.register(100, 2, req -> Reply.ok(f.menusAndConf));
		server.register(100, 3, f::registerMobile);
		server.register(100, 5, req -> Reply.ok(f.tokenTexts()));
	}

	private Reply login(Request req) {
		byte[] sessionKey;
		try {
			Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			rsa.init(Cipher.DECRYPT_MODE, serverKey);
			sessionKey = rsa.doFinal(HexFormat.of().parseHex(req.param("userKey", "").trim()));
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			return Reply.invalid("userKey无法解密");
		}
		String id = req.param("loginID", "");
		String pwd = req.state.password(id);
		boolean ok = "1".equals(req.param("loginType")) && pwd != null
				&& md5hex(id + pwd).equalsIgnoreCase(req.param("loginPwd", ""));
		State.Session s = req.state.newSession(sessionKey, ok ? id : null);
		return Reply.ok(new RecordSet()
				.column(RecordSet.BYTE, "isok", "注册用户")
				.column(RecordSet.STRING, "session", "会话")
				.column(RecordSet.STRING, "prd_soft_versn", "最新版本")
				.column(RecordSet.UNICODE, "reginfo", "注册提示")
				.column(RecordSet.UNICODE, "help", "帮助")
				.column(RecordSet.STRING, "popmsg", "弹出消息")
				.column(RecordSet.STRING, "refresh", "自动刷新")
				.column(RecordSet.STRING, "servurl", "服务器地址")
				.column(RecordSet.UNICODE, "prd_updateinfo", "升级说明")
				.row(ok ? 1 : 0, s.id, version, texts.getOrDefault("reginfo", ""),
						texts.getOrDefault("help", ""), "0", "1", "", ""));
	}

	private Reply registerMobile(Request req) {
		String mobile = req.param("mobile", "");
		if (!mobile.matches("1[0-9]{10}"))
			return Reply.ok(RecordSet.error("手机号码无效"));
		String pwd = req.state.register(mobile);
		req.session.mobile = mobile;
		return Reply.ok(new RecordSet().column(RecordSet.STRING, "password", "密码").row(pwd));
	}

	/** 100/5: one row, direction (the phone token's usage text) and riskinfo (its risk notice), UNICODE. */
	private RecordSet tokenTexts() {
		return new RecordSet("sys.token")
				.column(RecordSet.UNICODE, "direction", "使用说明")
				.column(RecordSet.UNICODE, "riskinfo", "风险提示")
				.row(texts.getOrDefault("direction", ""), texts.getOrDefault("riskinfo", ""));
	}

	/** menu.tsv: id, parent (-1 = top level), name, page[?params], img, flags; in display order. */
	private static RecordSet menu() {
		RecordSet rs = new RecordSet("sys.menu")
				.column(RecordSet.INT, "id", "编号")
				.column(RecordSet.INT, "parent", "上级")
				.column(RecordSet.UNICODE, "name", "名称")
				.column(RecordSet.STRING, "page", "页面")
				.column(RecordSet.STRING, "img", "图标")
				.column(RecordSet.SHORT, "flags", "属性");
		Set<Integer> ids = new HashSet<>();
		for (String[] r : StandInServer.table("menu.tsv")) {
			if (r.length != 6)
				throw new IllegalStateException("menu.tsv: 6 columns expected: " + String.join("|", r));
			int id = Integer.parseInt(r[0].trim());
			int parent = Integer.parseInt(r[1].trim());
			if (!ids.add(id) || (parent != -1 && !ids.contains(parent)))
				throw new IllegalStateException("menu.tsv: duplicate id or parent not listed before: " + id);
			rs.row(id, parent, r[2], r[3], r[4], Short.parseShort(r[5].trim()));
		}
		return rs;
	}

	/** conf.tsv: name (market, type, sort) and '#'-separated "value^text" items. */
	private static RecordSet conf() {
		RecordSet rs = new RecordSet("sys.conf")
				.column(RecordSet.STRING, "name", "参数")
				.column(RecordSet.STRING, "items", "取值");
		for (String[] r : StandInServer.table("conf.tsv"))
			rs.row(r[0], r.length > 1 ? r[1] : "");
		return rs;
	}

	static String md5hex(String s) {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
