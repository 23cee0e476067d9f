// Stand-in for the broker's trade server: new issues and warrants. 100/18 (the new-issue list, sent
// plain), 100/30 (available funds and per-issue limits), 100/19 (shares per issue by a policy), 100/20
// (subscription orders: numbers assigned and drawn at once), 500/23 (assigned numbers), 500/25 (lots won),
// 100/28 (a warrant with the funds and warrants available) and 100/29 (exercise order, settled on the
// next day). Issues come from issues.tsv, dated in trading days from the current trading day as the news
// are; warrants from warrants.tsv. Subscriptions and exercises are orders of the accounts (Account).
package standin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

final class IssueFunctions {
	private static final DateTimeFormatter YMD = DateTimeFormatter.BASIC_ISO_DATE;
	private static final int S = RecordSet.STRING, U = RecordSet.UNICODE;
	private static final String RMB = "0";

	/** A new issue; days are trading days from the current trading day, price in cents, rate in percent. */
	record Issue(String name, String code, String market, long price, int day, long size, String pe, long limit,
			int listing, long unit, BigDecimal rate) {
		/** "0" subscribable today, "1" coming, "2" closed. */
		String status() {
			return day == 0 ? "0" : day > 0 ? "1" : "2";
		}

		/** The first assigned number: 8 digits, from the code. */
		long base() {
			return 10000000L + Math.floorMod(hash(code, 0), 9000L) * 1000;
		}

		/** The number of tail digits k and the winning tails (rate% of all k-digit tails), from code and rate. */
		long[] tails() {
			BigDecimal f = rate.movePointLeft(2);
			int k = Math.max(1, Math.min(8, f.stripTrailingZeros().scale()));
			long mod = BigDecimal.TEN.pow(k).longValueExact(), n = f.movePointRight(k).setScale(0, RoundingMode.HALF_UP)
					.longValueExact();
			TreeSet<Long> t = new TreeSet<>();
			for (int i = 1; t.size() < Math.min(n, mod); i++)
				t.add(Math.floorMod(hash(code, i), mod));
			long[] r = new long[t.size() + 1];
			r[0] = mod;
			int j = 1;
			for (long x : t)
				r[j++] = x;
			return r;
		}

		/** Lots won among the numbers first .. first+count-1: those whose last k digits are a winning tail. */
		long won(long first, long count) {
			long[] t = tails();
			long won = 0;
			for (long no = first; no < first + count; no++)
				if (Arrays.binarySearch(t, 1, t.length, no % t[0]) >= 0)
					won++;
			return won;
		}
	}

	record Warrant(QuoteModel.Security sec, QuoteModel.Security underlying, long price, boolean call, long ratio) {
	}

	private final TradeFunctions trade;
	private final Map<String, Issue> issues = new LinkedHashMap<>();
	private final Map<String, Warrant> warrants = new LinkedHashMap<>();
	/** Issue code -> numbers assigned so far (all accounts). */
	private final Map<String, Long> assigned = new HashMap<>();

	private IssueFunctions(TradeFunctions trade) {
		this.trade = trade;
		for (String[] r : StandInServer.table("issues.tsv")) {
			try {
				if (r.length != 11)
					throw new IllegalStateException("11 columns expected");
				String code = r[1].trim(), market = r[2].trim();
				long price = TradeFunctions.cents(r[3]), unit = Long.parseLong(r[9].trim()), limit = Long.parseLong(r[7].trim());
				Issue i = new Issue(r[0].trim(), code, market, price, Integer.parseInt(r[4].trim()), Long.parseLong(r[5].trim()),
						r[6].trim(), limit, Integer.parseInt(r[8].trim()), unit, new BigDecimal(r[10].trim()));
				boolean sz = market.equals("0") && code.matches("(00|30)\\d{4}") && unit == 500;
				boolean sh = market.equals("1") && code.matches("(780|732)\\d{3}") && unit == 1000;
				if (!sz && !sh || price <= 0 || limit <= 0 || limit % unit != 0 || i.listing <= i.day
						|| i.rate.signum() <= 0 || i.rate.compareTo(BigDecimal.valueOf(100)) > 0)
					throw new IllegalStateException("market and code (深 00/30xxxx unit 500, 沪 780/732xxx unit 1000), "
							+ "price > 0, limit a multiple of unit, listing after subscription, 0 < rate <= 100");
				if (issues.put(code, i) != null || trade.security(code, null) != null)
					throw new IllegalStateException("duplicate code or code of a listed security");
			} catch (RuntimeException e) {
				throw new IllegalStateException("issues.tsv: bad row " + String.join("|", r) + ": " + e.getMessage(), e);
			}
		}
		for (String[] r : StandInServer.table("warrants.tsv")) {
			try {
				if (r.length != 5)
					throw new IllegalStateException("5 columns expected");
				QuoteModel.Security w = trade.security(r[0].trim(), null);
				QuoteModel.Security u = trade.security(r[1].trim(), null);
				long price = TradeFunctions.cents(r[2]), ratio = Long.parseLong(r[4].trim());
				String type = r[3].trim();
				if (w == null || !w.cls().equals("warrant") || u == null || !u.cls().equals("A") || u.exchid() != w.exchid()
						|| price <= 0 || ratio <= 0 || !type.matches("认购|认沽"))
					throw new IllegalStateException("a warrant of stocks.tsv, an A share of its exchange, price > 0, 认购/认沽, ratio > 0");
				if (warrants.put(w.code(), new Warrant(w, u, price, type.equals("认购"), ratio)) != null)
					throw new IllegalStateException("duplicate warrant");
			} catch (RuntimeException e) {
				throw new IllegalStateException("warrants.tsv: bad row " + String.join("|", r) + ": " + e.getMessage(), e);
			}
		}
	}

	static void register(StandInServer server, TradeFunctions trade) {
		IssueFunctions f = new IssueFunctions(trade);
		server.register(100, 18, f::list);
		server.register(100, 30, trade.handler(f::info));
		server.register(100, 19, trade.handler(f::calc));
		server.register(100, 20, trade.handler(f::subscribe));
		server.register(500, 23, trade.handler((req, a, m) -> f.numbers(req, a, false)));
		server.register(500, 25, trade.handler((req, a, m) -> f.numbers(req, a, true)));
		server.register(100, 28, trade.handler(f::warrant));
		server.register(100, 29, trade.handler(f::exercise));
	}

	private static Reply error(String text) {
		return Reply.ok(RecordSet.error(text));
	}

	private static long hash(String code, int i) {
		long h = 0xCBF29CE484222325L;
		for (char c : (code + "/" + i).toCharArray())
			h = (h ^ c) * 0x100000001B3L;
		return h ^ (h >>> 29);
	}

	/** The trading day offset days from the current trading day (as the news are dated). */
	static LocalDate day(QuoteModel.Now now, int offset) {
		LocalDate d = now.day();
		for (int k = 0; k < Math.abs(offset); k++) {
			if (offset < 0)
				d = QuoteModel.tradingOnOrBefore(d.minusDays(1));
			else
				for (d = d.plusDays(1); !QuoteModel.trading(d); d = d.plusDays(1))
					;
		}
		return d;
	}

	private static List<String> split(String s) {
		return s == null || s.isBlank() ? List.of() : Arrays.asList(s.split(",", -1));
	}

	// ---- new issues -------------------------------------------------------------------------------

	/** 100/18 (plain, no trade session): the issues of the markets in market= (all when empty), by index. */
	private Reply list(Request req) {
		QuoteModel.Now now = QuoteModel.now(QuoteModel.clock());
		List<String> markets = split(req.param("market"));
		RecordSet rs = new RecordSet("issue.list").column(U, "stkname", "股票名称").column(S, "sgcode", "申购代码")
				.column(S, "price", "发行价格").column(S, "sgdate", "申购日期").column(S, "issueqty", "发行数量")
				.column(S, "pe", "发行市盈率").column(S, "maxqty", "申购上限").column(S, "listdate", "上市时间")
				.column(S, "status", "状态").column(S, "stkcode", "申购代码");
		for (Issue i : issues.values())
			if (markets.isEmpty() || markets.stream().anyMatch(x -> x.trim().equals(i.market)))
				rs.row(i.name, i.code, TradeFunctions.yuan(i.price), day(now, i.day).format(YMD), Long.toString(i.size), i.pe,
						Long.toString(i.limit), day(now, i.listing).format(YMD), i.status(), i.code);
		return Reply.ok(rs);
	}

	/** Shares of issue i the account has subscribed today. */
	private static long subscribed(Account a, Issue i, LocalDate today) {
		long n = 0;
		for (Account.Subscription s : a.subscriptions)
			if (s.order.code.equals(i.code) && s.order.date.equals(today))
				n += s.order.qty;
		return n;
	}

	/** The issues of a comma list, each subscribable today by the account; else the error text. */
	private Object today(Account a, List<String> codes) {
		if (codes.isEmpty())
			return "请选择申购新股";
		List<Issue> r = new ArrayList<>();
		for (String c : codes) {
			Issue i = issues.get(c.trim());
			if (i == null)
				return "无此新股代码" + c.trim();
			if (r.contains(i))
				return "申购代码重复";
			if (i.day != 0)
				return i.name + "今日不能申购";
			if (!a.holders.containsKey(i.market))
				return "您没有" + Account.MARKETS[Integer.parseInt(i.market)] + "股东账户";
			r.add(i);
		}
		return r;
	}

	/** Shares affordable with money (cents) in lots of unit, capped at the limit left for today. */
	private static long shares(Issue i, long money, long left) {
		return Math.max(0, Math.min(money / (i.price * i.unit) * i.unit, left));
	}

	/** 100/30: set 0 fundavl; set 1 per code of stkcode=: stkname, stkcode, price, maxqty (limit), maxbuy. */
	@SuppressWarnings("unchecked")
	private Reply info(Request req, Account a, TradeFunctions.Moment m) {
		Object found = today(a, split(req.param("stkcode")));
		if (found instanceof String text)
			return error(text);
		long avl = a.fundavl(RMB);
		RecordSet rs = new RecordSet("issue.info").column(U, "stkname", "股票名称").column(S, "stkcode", "申购代码")
				.column(S, "price", "发行价格").column(S, "maxqty", "申购上限").column(S, "maxbuy", "最大可申购");
		for (Issue i : (List<Issue>) found)
			rs.row(i.name, i.code, TradeFunctions.yuan(i.price), Long.toString(i.limit),
					Long.toString(shares(i, avl, i.limit - subscribed(a, i, m.today()))));
		return Reply.ok(new RecordSet("issue.funds").column(S, "fundavl", "可用资金").row(TradeFunctions.yuan(avl)), rs);
	}

	/**
	 * 100/19: codes=, policyid= 0 (params = shares per code), 1 (fundavl split evenly, no params), 2 (params =
	 * percent of fundavl per code), 3 (params = money per code). Shares in whole units, each capped at the
	 * limit left and at what is left of fundavl after the codes before it. Rows: code, name, price, shares,
	 * amount, market.
	 */
	@SuppressWarnings("unchecked")
	private Reply calc(Request req, Account a, TradeFunctions.Moment m) {
		String policy = req.param("policyid", "").trim();
		if (!policy.matches("[0-3]"))
			return error("申购策略无效");
		Object found = today(a, split(req.param("codes")));
		if (found instanceof String text)
			return error(text);
		List<Issue> list = (List<Issue>) found;
		List<String> params = split(req.param("params"));
		if (!policy.equals("1") && params.size() != list.size())
			return error("申购参数无效");
		long avl = a.fundavl(RMB), left = avl;
		RecordSet rs = new RecordSet("issue.calc").column(S, "stkcode", "申购代码").column(U, "stkname", "股票名称")
				.column(S, "price", "发行价格").column(S, "qty", "申购数量").column(S, "amount", "申购金额")
				.column(S, "market", "市场代码");
		for (int k = 0; k < list.size(); k++) {
			Issue i = list.get(k);
			BigDecimal p = BigDecimal.ZERO;
			if (!policy.equals("1") && !params.get(k).isBlank()) {
				try {
					p = new BigDecimal(params.get(k).trim());
				} catch (NumberFormatException e) {
					return error("申购参数无效");
				}
				if (p.signum() < 0)
					return error("申购参数无效");
				p = p.min(BigDecimal.valueOf(1_000_000_000L));
			}
			long qty = switch (policy) {
			case "0" -> p.longValue() / i.unit * i.unit;
			case "1" -> shares(i, avl / list.size(), Long.MAX_VALUE);
			case "2" -> shares(i, BigDecimal.valueOf(avl).multiply(p).movePointLeft(2).longValue(), Long.MAX_VALUE);
			default -> shares(i, p.movePointRight(2).longValue(), Long.MAX_VALUE);
			};
			qty = Math.min(qty, shares(i, left, i.limit - subscribed(a, i, m.today())));
			left -= qty * i.price;
			rs.row(i.code, i.name, TradeFunctions.yuan(i.price), Long.toString(qty), TradeFunctions.yuan(qty * i.price),
					i.market);
		}
		return Reply.ok(rs);
	}

	/**
	 * 100/20: trdpwd, lists aligned per code: codes, price, qty, markets (and secuids, fundids, checked when
	 * given). All are checked first; then one order per code (~bsflag 申购), its numbers assigned and drawn.
	 * Rows: code, message, ordersno.
	 */
	@SuppressWarnings("unchecked")
	private Reply subscribe(Request req, Account a, TradeFunctions.Moment m) {
		if (!a.password.equals(req.param("trdpwd", "")))
			return error("交易密码错误");
		List<String> codes = split(req.param("codes")), prices = split(req.param("price")), qtys = split(req.param("qty"));
		List<String> markets = split(req.param("markets")), secuids = split(req.param("secuids"));
		for (String f : split(req.param("fundids")))
			if (!f.trim().equals(a.fundid))
				return error("资金账号不存在");
		if (prices.size() != codes.size() || qtys.size() != codes.size() || markets.size() > codes.size()
				|| secuids.size() > codes.size())
			return error("申购参数无效");
		Object found = today(a, codes);
		if (found instanceof String text)
			return error(text);
		List<Issue> list = (List<Issue>) found;
		long[] qty = new long[list.size()];
		long total = 0;
		for (int k = 0; k < list.size(); k++) {
			Issue i = list.get(k);
			String q = qtys.get(k).trim(), pre = list.size() > 1 ? i.code + "：" : "";
			if (k < markets.size() && !markets.get(k).trim().equals(i.market)
					|| k < secuids.size() && !secuids.get(k).trim().equals(a.holders.get(i.market)))
				return error(pre + "股东账户与证券市场不符");
			if (TradeFunctions.cents(prices.get(k)) != i.price)
				return error(pre + "申购价格与发行价格不符");
			qty[k] = q.matches("\\d{1,9}") ? Long.parseLong(q) : 0;
			if (qty[k] <= 0)
				return error(pre + "申购数量无效");
			if (qty[k] % i.unit != 0)
				return error(pre + "申购数量必须为" + i.unit + "股的整数倍");
			if (qty[k] > i.limit - subscribed(a, i, m.today()))
				return error(pre + "申购数量超过申购上限");
			total += qty[k] * i.price;
		}
		if (total > a.fundavl(RMB))
			return error("可用资金不足");
		RecordSet rs = new RecordSet("issue.subscribe").column(S, "stkcode", "申购代码").column(U, "msg", "结果")
				.column(S, "ordersno", "合同号");
		for (int k = 0; k < list.size(); k++) {
			Issue i = list.get(k);
			long n = qty[k];
			Account.Order o = new Account.Order(trade.nextOrder(), m.at, i.market, a.holders.get(i.market), i.code, i.name,
					Account.SUBSCRIBE, i.price, n);
			a.place(o);
			o.matched = n;
			long count = n / i.unit, first;
			synchronized (assigned) {
				long before = assigned.getOrDefault(i.code, 0L);
				first = i.base() + before;
				assigned.put(i.code, before + count);
			}
			Account.Subscription s = new Account.Subscription(o, i.unit, first, count, i.won(first, count));
			a.subscriptions.add(s);
			a.money(RMB).available += (n - s.wonShares()) * i.price;
			rs.row(i.code, "申购已受理，合同号" + o.sno, Integer.toString(o.sno));
		}
		return Reply.ok(rs);
	}

	/**
	 * 500/23 (won false): the numbers assigned to the subscriptions from strdate to enddate: date, code, name,
	 * first number, count. 500/25 (won true): their draws (out on the subscription day): date, code, name,
	 * lots won, shares won, amount.
	 */
	private Reply numbers(Request req, Account a, boolean won) {
		LocalDate[] range = TradeFunctions.range(req);
		if (range == null)
			return error("查询日期无效");
		List<Object[]> rows = new ArrayList<>();
		for (Account.Subscription s : a.subscriptions) {
			Account.Order o = s.order;
			if (o.date.isBefore(range[0]) || o.date.isAfter(range[1]))
				continue;
			String d = o.date.format(YMD), pos = d + String.format("%09d", o.sno);
			rows.add(won ? new Object[] { d, o.code, o.name, Long.toString(s.won), Long.toString(s.wonShares()),
					TradeFunctions.yuan(s.wonAmount()), pos }
					: new Object[] { d, o.code, o.name, Long.toString(s.first), Long.toString(s.count), pos });
		}
		RecordSet rs = new RecordSet(won ? "issue.won" : "issue.numbers").column(S, "bizdate", "日期")
				.column(S, "stkcode", "证券代码").column(U, "stkname", "证券名称");
		if (won)
			rs.column(S, "winlots", "中签数量").column(S, "winqty", "中签股数").column(S, "winamt", "中签金额");
		else
			rs.column(S, "startno", "起始配号").column(S, "nocount", "配号数量");
		return TradeFunctions.page(req, rs.column(S, "poststr", "定位串", true), rows);
	}

	// ---- warrants ---------------------------------------------------------------------------------

	/** 100/28: stkcode= of a warrant: stkname, fundavl, stkavl, exerprice, market, stkcode, ~exertype; else empty. */
	private Reply warrant(Request req, Account a, TradeFunctions.Moment m) {
		RecordSet rs = new RecordSet("warrant.info").column(U, "stkname", "权证名称").column(S, "fundavl", "可用资金")
				.column(S, "stkavl", "可用权证").column(S, "exerprice", "行权价格").column(S, "market", "市场代码")
				.column(S, "stkcode", "权证代码").column(U, "~exertype", "权证类型");
		Warrant w = warrants.get(req.param("stkcode", "").trim());
		if (w != null) {
			String market = TradeFunctions.market(w.sec);
			rs.row(w.sec.name(), TradeFunctions.yuan(a.fundavl(Account.currency(market))),
					Long.toString(a.stkavl(market, w.sec.code())), TradeFunctions.yuan(w.price), market, w.sec.code(),
					w.call ? "认购" : "认沽");
		}
		return Reply.ok(rs);
	}

	/**
	 * 100/29: market, secuid, fundid (when given), stkcode, price (the exercise price), qty. Freezes the
	 * warrants and the money of a call (the underlying shares of a put); an open order (~bsflag 行权) until
	 * the next day settles it. Row: ordersno.
	 */
	private Reply exercise(Request req, Account a, TradeFunctions.Moment m) {
		Warrant w = warrants.get(req.param("stkcode", "").trim());
		if (w == null)
			return error("无此权证");
		String market = TradeFunctions.market(w.sec), secuid = req.param("secuid", "").trim();
		String fundid = req.param("fundid", "").trim(), price = req.param("price", "").trim();
		if (!fundid.isEmpty() && !fundid.equals(a.fundid))
			return error("资金账号不存在");
		if (!market.equals(req.param("market", "").trim()) || !secuid.equals(a.holders.get(market)))
			return error("股东账户与证券市场不符");
		if (!price.isEmpty() && TradeFunctions.cents(price) != w.price)
			return error("行权价格与权证不符");
		String q = req.param("qty", "").trim();
		long qty = q.matches("\\d{1,9}") ? Long.parseLong(q) : 0;
		if (qty <= 0)
			return error("行权数量无效");
		if (qty > a.stkavl(market, w.sec.code()))
			return error("可用权证不足");
		String um = TradeFunctions.market(w.underlying);
		if (w.call && w.price * qty * w.ratio > a.fundavl(Account.currency(market)))
			return error("可用资金不足");
		if (!w.call && qty * w.ratio > a.stkavl(um, w.underlying.code()))
			return error("可用股份不足");
		Account.Order o = new Account.Order(trade.nextOrder(), m.at, market, secuid, w.sec.code(), w.sec.name(),
				Account.EXERCISE, w.price, qty);
		o.exercise = new Account.Exercise(um, w.underlying.code(), w.underlying.name(), w.call, w.ratio);
		a.place(o);
		return Reply.ok(new RecordSet("warrant.exercise").column(S, "ordersno", "合同号").row(Integer.toString(o.sno)));
	}
}
