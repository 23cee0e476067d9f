// Stand-in for the broker's trade server: the phone token (手机令牌), 500/69 (apply) and the code check of 500/1 authtype 5.
package standin;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.HexFormat;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * A token is a random seed issued to the customer (Account.tokenSeed, 40 hex digits); the app keys its
 * HOTP (RFC 4226: HMAC-SHA1, counter as 8 bytes big-endian, 6 digits) with the seed text's bytes, starts at
 * counter 1 and steps the counter with every code it sends. A login is accepted with the code of one of the
 * WINDOW counters after the last one accepted (0 after the apply), which then becomes the last one, so a
 * code is good only once and codes the app skipped (refused logins, shown codes) do not lock it out.
 */
final class TokenFunctions {
	static final int WINDOW = 10;
	/** The refusals of 500/1; TradeLogin drops its stored seed on both ("没有申请", "失败"). */
	static final String NOT_APPLIED = "此认证方式没有申请，请先申请手机令牌", REFUSED = "动态令牌验证失败";
	private static final int S = RecordSet.STRING;

	private final TradeFunctions trade;
	private final SecureRandom random = new SecureRandom();

	private TokenFunctions(TradeFunctions trade) {
		this.trade = trade;
	}

	static void register(StandInServer server, TradeFunctions trade) {
		server.register(500, 69, new TokenFunctions(trade)::apply);
	}

	/**
	 * 500/69 (no trade session): inputtype Z (inputid = fundid) or 0..3 (inputid = secuid of that market) and
	 * trdpwd, as 500/1. A new seed replaces the customer's old one. One row: custid, fundidlist (the fund
	 * account), secuidlist (the shareholder accounts, comma-separated), seed.
	 */
	private Reply apply(Request req) {
		Account c = trade.customer(req.param("inputtype", "").trim(), req.param("inputid", "").trim());
		if (c == null)
			return Reply.ok(RecordSet.error("账户不存在"));
		if (!c.password.equals(req.param("trdpwd", "")))
			return Reply.ok(RecordSet.error("交易密码错误"));
		Account a = trade.account(c);
		byte[] b = new byte[20];
		random.nextBytes(b);
		String seed = HexFormat.of().formatHex(b);
		synchronized (a) {
			a.tokenSeed = seed;
			a.tokenCounter = 0;
		}
		return Reply.ok(new RecordSet("trade.token").column(S, "custid", "客户代码").column(S, "fundidlist", "资金账号")
				.column(S, "secuidlist", "股东代码").column(S, "seed", "令牌种子")
				.row(a.custid, a.fundid, String.join(",", a.holders.values()), seed));
	}

	/** The refusal of code (500/1 authdata) for account a, or null when it is accepted (and used up). */
	static String check(Account a, String code) {
		synchronized (a) {
			if (a.tokenSeed == null)
				return NOT_APPLIED;
			byte[] key = a.tokenSeed.getBytes(StandardCharsets.US_ASCII);
			for (long n = a.tokenCounter + 1; n <= a.tokenCounter + WINDOW; n++) {
				if (hotp(key, n).equals(code.trim())) {
					a.tokenCounter = n;
					return null;
				}
			}
			return REFUSED;
		}
	}

	/** The 6-digit HOTP code of key at counter (RFC 4226). */
	static String hotp(byte[] key, long counter) {
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(key, "HmacSHA1"));
			byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong(counter).array());
			int bin = ByteBuffer.wrap(h, h[h.length - 1] & 0xF, 4).getInt() & 0x7FFFFFFF;
			return String.format("%06d", bin % 1000000);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
