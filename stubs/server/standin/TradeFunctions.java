// Stand-in for the broker's trade server: 500/1 (trade login by fund or shareholder account; set 0 is
// the session string the app sends with every trade request, set 1 the shareholder accounts), 500/4 and
// 500/5 (name, buyable or sellable quantity, price and market of a code), 500/6 (order), 500/7 (cancel),
// 500/8 (today's orders), 500/9 (funds), 500/10 (holdings), 500/11 (today's deals), 500/12 and 500/13
// (orders and deals between two dates). Customers come from customers.tsv (its bank rows are read by
// BankFunctions.bank; subscriptions and exercises are IssueFunctions' orders), the accounts (Account) live
// in memory and every price is QuoteModel's current price. A trade request is found by its sessionid;
// before answering, its account rolls over to today and fills the open orders the current price crosses,
// and FundFunctions and JtlFunctions settle its fund orders and JTL positions. Fund and JTL orders are
// also rows of 500/8 (not of its open-order list, qryflag=1) and 500/12; customers.tsv rows custinfo,
// taacct, fund and jtl are theirs, the rows credit, credithold, collateral, finance and short MarginFunctions'
// (the credit account; 500/4 and 500/6 with creditflag are its functions too). A login with authtype 5
// sends a phone-token code, checked by TokenFunctions against the seed 500/69 issued.
package standin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

final class TradeFunctions {
	static final String EXPIRED = "交易会话已失效，请重新登录";
	private static final DateTimeFormatter YMD = DateTimeFormatter.BASIC_ISO_DATE;
	private static final DateTimeFormatter HMS = DateTimeFormatter.ofPattern("HH:mm:ss");
	private static final int S = RecordSet.STRING, U = RecordSet.UNICODE;

	/** A trade function, called with the account of the request's trade session, brought up to date. */
	interface Op {
		Reply apply(Request req, Account a, Moment m) throws Exception;
	}

	/** The clock of one request and the current quotes, each computed once. */
	final class Moment {
		final LocalDateTime at = QuoteModel.clock();
		final QuoteModel.Now now = QuoteModel.now(at);
		private final Map<QuoteModel.Security, QuoteModel.Quote> quotes = new HashMap<>();

		QuoteModel.Quote quote(QuoteModel.Security s) {
			return quotes.computeIfAbsent(s, k -> model.quote(k, now));
		}

		LocalDate today() {
			return at.toLocalDate();
		}
	}

	private final QuoteModel model = new QuoteModel();
	private final List<String[]> seed = StandInServer.table("customers.tsv");
	/** custid -> the customer as read, for the login look-ups; the live account is built at its first login. */
	private final Map<String, Account> customers = new LinkedHashMap<>();
	private final Map<String, Account> accounts = new ConcurrentHashMap<>();
	/** sessionid -> account. */
	private final Map<String, Account> sessions = new ConcurrentHashMap<>();
	private final AtomicInteger orderSno = new AtomicInteger(100000), dealSno = new AtomicInteger(800000);
	private final SecureRandom random = new SecureRandom();

	private TradeFunctions() {
		LocalDate today = QuoteModel.clock().toLocalDate();
		for (String[] r : seed) {
			if (r[0].equals("customer")) {
				Account a = build(r.length > 1 ? r[1].trim() : "", today, new AtomicInteger(), new AtomicInteger());
				if (customers.put(a.custid, a) != null)
					throw new IllegalStateException("customers.tsv: duplicate customer " + a.custid);
			}
		}
		for (String[] r : seed)
			if (r.length < 2 || !customers.containsKey(r[1].trim()))
				throw new IllegalStateException("customers.tsv: row of no customer: " + String.join("|", r));
	}

	/** Registers the trade functions; later account functions get their accounts through the result. */
	static TradeFunctions register(StandInServer server) {
		TradeFunctions f = new TradeFunctions();
		server.register(500, 1, f::login);
		server.register(500, 4, f.handler((req, a, m) -> f.stock(a, m, req.param("stkcode"), true)));
		server.register(500, 5, f.handler((req, a, m) -> f.stock(a, m, req.param("stkcode"), false)));
		server.register(500, 6, f.handler(f::order));
		server.register(500, 7, f.handler(f::cancel));
		server.register(500, 8, f.handler(f::todayOrders));
		server.register(500, 9, f.handler(f::funds));
		server.register(500, 10, f.handler(f::holdings));
		server.register(500, 11, f.handler(f::todayDeals));
		server.register(500, 12, f.handler(f::historyOrders));
		server.register(500, 13, f.handler(f::historyDeals));
		return f;
	}

	/** Wraps op: finds the account by sessionid (else the error set EXPIRED) and updates it first. */
	Handler handler(Op op) {
		return req -> {
			Account a = sessions.get(req.param("sessionid", "").trim());
			if (a == null)
				return error(EXPIRED);
			Moment m = new Moment();
			synchronized (a) {
				update(a, m);
				return op.apply(req, a, m);
			}
		};
	}

	/** The next order number (合同号), shared by all accounts. */
	int nextOrder() {
		return orderSno.incrementAndGet();
	}

	/** Rolls the account over to today and fills every open limit order the current price crosses. */
	private void update(Account a, Moment m) {
		a.rollOver(m.today(), dealSno::incrementAndGet);
		for (Account.Order o : a.orders)
			if (o.open() && o.limit())
				fillIfCrossed(a, o, m);
		FundFunctions.settle(a, m.at);
		JtlFunctions.settle(a, m.at);
	}

	/** A limit buy fills when the price is at or below the limit, a sell at or above; all at the limit. */
	private void fillIfCrossed(Account a, Account.Order o, Moment m) {
		long last = m.quote(security(o.code, o.market)).last();
		if (o.buy() ? last <= o.price : last >= o.price)
			a.fill(o, dealSno.incrementAndGet(), m.at, o.price, o.rest());
	}

	// ---- seed -------------------------------------------------------------------------------------

	/** The account of custid as customers.tsv gives it; past orders dated back from today. */
	private Account build(String custid, LocalDate today, AtomicInteger osno, AtomicInteger dsno) {
		Account a = null;
		for (String[] r : seed) {
			if (r.length < 2 || !r[1].trim().equals(custid))
				continue;
			try {
				String kind = r[0].trim();
				if (a == null && !kind.equals("customer"))
					throw new IllegalStateException("customer row first");
				switch (kind) {
				case "customer" -> {
					need(r, 7);
					String centre = r[3].trim(), fundid = r[4].trim();
					if (ServiceFunctions.CENTRES.stream().noneMatch(c -> c[0].equals(centre))
							|| !fundid.matches(centre + "\\d{8}") || a != null)
						throw new IllegalStateException("unknown centre, bad fundid or second customer row");
					int risk = Integer.parseInt(r[6].trim());
					a = new Account(custid, r[2].trim(), centre, fundid, r[5].trim(), Math.max(1, Math.min(5, risk)));
				}
				case "holder" -> {
					need(r, 4);
					a.holders.put(market(r[2]), r[3].trim());
				}
				case "money" -> {
					need(r, 5);
					if (!r[2].trim().matches("[0-2]"))
						throw new IllegalStateException("currency 0..2");
					Account.Money m = a.money(r[2].trim());
					m.balance = amount(r[3]);
					m.available = amount(r[4]);
				}
				case "position" -> {
					need(r, 6);
					QuoteModel.Security s = tradable(r[3], market(r[2]));
					Account.Position p = new Account.Position(market(r[2]), s.code(), s.name());
					p.balance = p.available = Long.parseLong(r[4].trim());
					p.cost = amount(r[5]) * p.balance;
					a.positions.put(p.market + p.code, p);
				}
				case "bank" -> {
					need(r, 9);
					Account.Bank b = BankFunctions.bank(r);
					if (a.bank(b.code) != null)
						throw new IllegalStateException("duplicate bank code");
					a.banks.add(b);
				}
				case "order" -> {
					need(r, 10);
					LocalDate d = today;
					for (int i = Integer.parseInt(r[2].trim()); i > 0; i--)
						d = QuoteModel.tradingOnOrBefore(d.minusDays(1));
					String market = market(r[4]), side = r[6].trim(), secuid = a.holders.get(market);
					QuoteModel.Security s = tradable(r[5], market);
					long qty = Long.parseLong(r[8].trim()), filled = Long.parseLong(r[9].trim());
					if (!d.isBefore(today) || !side.matches("[BS]") || secuid == null || qty <= 0 || filled < 0 || filled > qty)
						throw new IllegalStateException("days ago >= 1, side B/S, a holder, 0 <= filled <= qty > 0");
					Account.Order o = new Account.Order(osno.incrementAndGet(), d.atTime(LocalTime.parse(r[3].trim())),
							market, secuid, s.code(), s.name(), "0" + side, amount(r[7]), qty);
					o.matched = filled;
					o.cancelled = qty - filled;
					a.orders.add(o);
					if (filled > 0)
						a.deals.add(new Account.Deal(dsno.incrementAndGet(), o, d, o.time.plusSeconds(3), o.price, filled));
				}
				case "custinfo" -> {
					need(r, 8);
					a.info = FundFunctions.info(r);
				}
				case "taacct" -> {
					need(r, 3);
					FundFunctions.taAccount(a, r);
				}
				case "fund" -> {
					need(r, 6);
					FundFunctions.holding(a, r);
				}
				case "jtl" -> {
					need(r, 5);
					JtlFunctions.seed(a, r, today);
				}
				case "credit", "credithold", "collateral", "finance", "short" -> MarginFunctions.seed(this, a, r, today, osno);
				default -> throw new IllegalStateException("unknown kind");
				}
			} catch (RuntimeException e) {
				throw new IllegalStateException("customers.tsv: bad row " + String.join("|", r) + ": " + e.getMessage(), e);
			}
		}
		return a;
	}

	private static void need(String[] r, int columns) {
		if (r.length != columns)
			throw new IllegalStateException(columns + " columns expected");
	}

	private static String market(String m) {
		if (!m.trim().matches("[0-3]"))
			throw new IllegalStateException("trade market 0..3");
		return m.trim();
	}

	private static long amount(String s) {
		long c = cents(s);
		if (c < 0)
			throw new IllegalStateException("bad amount " + s);
		return c;
	}

	private QuoteModel.Security tradable(String code, String market) {
		QuoteModel.Security s = security(code, market);
		if (s == null)
			throw new IllegalStateException("no tradable " + code + " in market " + market);
		return s;
	}

	// ---- securities and numbers -------------------------------------------------------------------

	/** Trade market of a security: 深A 0, 沪A 1, 深B 2, 沪B 3 (by exchange and A/B class). */
	static String market(QuoteModel.Security s) {
		boolean b = s.cls().equals("B");
		return s.exchid() == 1 ? (b ? "2" : "0") : (b ? "3" : "1");
	}

	/** A tradable security (not an index) by code or code.exchid, in market when not null; else null. */
	QuoteModel.Security security(String code, String market) {
		String c = code == null ? "" : code.trim();
		int exch = 0;
		if (c.matches("\\d{6}\\.[12]")) {
			exch = c.charAt(7) - '0';
			c = c.substring(0, 6);
		}
		if (!c.matches("\\d{6}"))
			return null;
		for (QuoteModel.Security s : model.securities)
			if (!s.index() && s.code().equals(c) && (exch == 0 || s.exchid() == exch)
					&& (market == null || market.equals(market(s))))
				return s;
		return null;
	}

	/** Cents of an amount with at most 2 decimals; -1 when it is none or negative. */
	static long cents(String s) {
		try {
			BigDecimal d = new BigDecimal(s.trim()).movePointRight(2);
			return d.signum() >= 0 && d.stripTrailingZeros().scale() <= 0 ? d.longValueExact() : -1;
		} catch (RuntimeException e) {
			return -1;
		}
	}

	static String yuan(long cents) {
		return BigDecimal.valueOf(cents, 2).toPlainString();
	}

	private static Reply error(String text) {
		return Reply.ok(RecordSet.error(text));
	}

	// ---- login ------------------------------------------------------------------------------------

	/** The customer (as read) of inputtype Z (inputid = fundid) or 0..3 (inputid = secuid of that market); else null. */
	Account customer(String type, String id) {
		Account c = null;
		for (Account x : customers.values())
			if (type.equals("Z") ? x.fundid.equals(id) : id.equals(x.holders.get(type)))
				c = x;
		return c;
	}

	/** The live account of customer c, built at its first use. */
	Account account(Account c) {
		LocalDate today = QuoteModel.clock().toLocalDate();
		return accounts.computeIfAbsent(c.custid, k -> build(k, today, orderSno, dealSno));
	}

	/**
	 * 500/1: inputtype Z (inputid = fundid) or 0..3 (inputid = secuid of that market), custorgid (must be
	 * the customer's centre when given), trdpwd, authtype 0 or 2 (authdata not checked) or 5 (authdata the
	 * phone-token code, TokenFunctions.check).
	 */
	private Reply login(Request req) {
		String type = req.param("inputtype", "").trim(), id = req.param("inputid", "").trim();
		String org = req.param("custorgid", "").trim(), auth = req.param("authtype", "").trim();
		if (!type.matches("[Z0-3]"))
			return error("账户类型无效");
		Account c = customer(type, id);
		if (c == null || !org.isEmpty() && !org.equals(c.centre))
			return error("账户不存在");
		if (!c.password.equals(req.param("trdpwd", "")))
			return error("交易密码错误");
		if (!auth.isEmpty() && !auth.matches("[025]"))
			return error("认证方式无效");
		Account a = account(c);
		String refused = auth.equals("5") ? TokenFunctions.check(a, req.param("authdata", "")) : null;
		if (refused != null)
			return error(refused);
		byte[] token = new byte[8];
		random.nextBytes(token);
		String sid = HexFormat.of().formatHex(token);
		sessions.put(sid, a);
		RecordSet session = new RecordSet("trade.session").column(S, "custid", "客户代码")
				.column(S, "custorgid", "营业部代码").column(S, "fundid", "资金账号").column(S, "sessionid", "交易会话")
				.row(a.custid, a.centre, a.fundid, sid);
		RecordSet holders = new RecordSet("trade.holders").column(S, "market", "市场代码").column(U, "~market", "市场")
				.column(S, "secuid", "股东代码").column(S, "fundid", "资金账号").column(U, "custname", "客户姓名")
				.column(S, "orgid", "营业部代码").column(S, "ofriskvalue", "风险等级").column(U, "~ofriskvalue", "风险类型");
		for (Map.Entry<String, String> h : a.holders.entrySet())
			holders.row(h.getKey(), Account.MARKETS[Integer.parseInt(h.getKey())], h.getValue(), a.fundid, a.name,
					a.centre, Integer.toString(a.risk), Account.RISKS[a.risk]);
		return Reply.ok(session, holders);
	}

	// ---- order entry ------------------------------------------------------------------------------

	/** 500/4 (buy) and 500/5 (sell): stkname, num (lots affordable / shares available), price, market. */
	private Reply stock(Account a, Moment m, String code, boolean buy) {
		QuoteModel.Security s = security(code, null);
		if (s == null)
			return error("无此证券代码");
		String market = market(s);
		if (!a.holders.containsKey(market))
			return error("您没有" + Account.MARKETS[Integer.parseInt(market)] + "股东账户");
		long price = m.quote(s).last();
		long num = buy ? a.fundavl(Account.currency(market)) / price / 100 * 100 : a.stkavl(market, s.code());
		return Reply.ok(new RecordSet("trade.stock").column(U, "stkname", "证券名称")
				.column(S, "num", buy ? "可买数量" : "可卖数量").column(S, "price", "当前价格").column(S, "market", "市场代码")
				.row(s.name(), Long.toString(num), yuan(price), market));
	}

	/**
	 * 500/6: trdpwd, fundid, market, secuid, stkcode, qty, price (limit orders), bsflag ("0B"/"0S" limit,
	 * "1B".."5B"/"1S".."5S" market). A limit order may fill at once; a market order fills what the other
	 * side of the book holds at the current price and the rest is cancelled. Reply: ordersno.
	 */
	private Reply order(Request req, Account a, Moment m) {
		if (!a.password.equals(req.param("trdpwd", "")))
			return error("交易密码错误");
		String fundid = req.param("fundid", "").trim(), market = req.param("market", "").trim();
		String secuid = req.param("secuid", "").trim(), bsflag = req.param("bsflag", "").trim();
		if (!fundid.isEmpty() && !fundid.equals(a.fundid))
			return error("资金账号不存在");
		QuoteModel.Security s = security(req.param("stkcode"), null);
		if (s == null)
			return error("无此证券代码");
		if (secuid.isEmpty() || !a.holders.containsValue(secuid))
			return error("股东账户不存在");
		if (!secuid.equals(a.holders.get(market)) || !market.equals(market(s)))
			return error("股东账户与证券市场不符");
		if (!bsflag.matches("[0-5][BS]"))
			return error("委托类别无效");
		boolean buy = bsflag.endsWith("B"), limit = bsflag.startsWith("0");
		String q = req.param("qty", "").trim();
		long qty = q.matches("\\d{1,9}") ? Long.parseLong(q) : 0;
		if (qty <= 0)
			return error("委托数量无效");
		if (buy && qty % 100 != 0)
			return error("买入数量必须为100股的整数倍");
		QuoteModel.Quote quote = m.quote(s);
		long price = quote.last();
		if (limit) {
			price = cents(req.param("price", ""));
			if (price <= 0)
				return error("委托价格无效");
			long prev = quote.prev();
			if (price < (prev * 9 + 5) / 10 || price > (prev * 11 + 5) / 10)
				return error("委托价格超出涨跌停限制");
		}
		if (buy && price * qty > a.fundavl(Account.currency(market)))
			return error("可用资金不足");
		if (!buy && qty > a.stkavl(market, s.code()))
			return error("可用股份不足");
		Account.Order o = a.place(new Account.Order(orderSno.incrementAndGet(), m.at, market, secuid, s.code(), s.name(),
				bsflag, price, qty));
		if (limit) {
			fillIfCrossed(a, o, m);
		} else {
			long book = 0;
			for (long n : buy ? quote.askSize() : quote.bidSize())
				book += n;
			if (book > 0)
				a.fill(o, dealSno.incrementAndGet(), m.at, price, Math.min(qty, book));
			if (o.open())
				a.cancel(o);
		}
		return Reply.ok(new RecordSet("trade.order").column(S, "ordersno", "合同号").row(Integer.toString(o.sno)));
	}

	/** 500/7: ordersno (and fundid, market, secuid, stkcode, checked when given); releases the unfilled rest. */
	private Reply cancel(Request req, Account a, Moment m) {
		String sno = req.param("ordersno", "").trim();
		Account.Order o = sno.matches("\\d{1,9}") ? a.order(Integer.parseInt(sno)) : null;
		if (o == null || !matches(req, "market", o.market) || !matches(req, "secuid", o.secuid)
				|| !matches(req, "stkcode", o.code) || !matches(req, "fundid", a.fundid))
			return error("委托不存在");
		if (o.cancelled > 0)
			return error("该委托已撤单");
		if (!o.open())
			return error("该委托已成交，不能撤单");
		a.cancel(o);
		return Reply.ok(new RecordSet("trade.cancel").column(S, "ordersno", "合同号").row(Integer.toString(o.sno)));
	}

	private static boolean matches(Request req, String name, String value) {
		String v = req.param(name, "").trim();
		return v.isEmpty() || v.equals(value);
	}

	// ---- tables -----------------------------------------------------------------------------------

	/** 500/8: today's orders; qryflag=1: only the open ones. */
	private Reply todayOrders(Request req, Account a, Moment m) {
		boolean open = "1".equals(req.param("qryflag", "").trim());
		List<Object[]> rows = new ArrayList<>();
		for (Account.Order o : a.orders)
			if (o.date.equals(m.today()) && (!open || o.open()))
				rows.add(orderRow(o, false));
		if (!open)
			rows.addAll(FundFunctions.orderRows(a, d -> d.equals(m.today()), false));
		return page(req, ordersSet("trade.orders", false), rows);
	}

	/** 500/12: orders from strdate to enddate (yyyyMMdd, inclusive). */
	private Reply historyOrders(Request req, Account a, Moment m) {
		LocalDate[] range = range(req);
		if (range == null)
			return error("查询日期无效");
		List<Object[]> rows = new ArrayList<>();
		for (Account.Order o : a.orders)
			if (!o.date.isBefore(range[0]) && !o.date.isAfter(range[1]))
				rows.add(orderRow(o, true));
		rows.addAll(FundFunctions.orderRows(a, d -> !d.isBefore(range[0]) && !d.isAfter(range[1]), true));
		return page(req, ordersSet("trade.hisorders", true), rows);
	}

	/** 500/11: today's deals. */
	private Reply todayDeals(Request req, Account a, Moment m) {
		List<Object[]> rows = new ArrayList<>();
		for (Account.Deal d : a.deals)
			if (d.date().equals(m.today()))
				rows.add(dealRow(d, false));
		return page(req, dealsSet("trade.deals", false), rows);
	}

	/** 500/13: deals from strdate to enddate (yyyyMMdd, inclusive). */
	private Reply historyDeals(Request req, Account a, Moment m) {
		LocalDate[] range = range(req);
		if (range == null)
			return error("查询日期无效");
		List<Object[]> rows = new ArrayList<>();
		for (Account.Deal d : a.deals)
			if (!d.date().isBefore(range[0]) && !d.date().isAfter(range[1]))
				rows.add(dealRow(d, true));
		return page(req, dealsSet("trade.hisdeals", true), rows);
	}

	/** 500/9: one row per currency held (money or positions): balances, market value and total assets. */
	private Reply funds(Request req, Account a, Moment m) {
		Set<String> currencies = new TreeSet<>(a.money.keySet());
		for (Account.Position p : a.positions.values())
			currencies.add(Account.currency(p.market));
		List<Object[]> rows = new ArrayList<>();
		for (String cur : currencies) {
			Account.Money money = a.money.getOrDefault(cur, new Account.Money(cur));
			long value = 0;
			for (Account.Position p : a.positions.values())
				if (Account.currency(p.market).equals(cur))
					value += m.quote(security(p.code, p.market)).last() * p.balance;
			rows.add(new Object[] { Account.CURRENCIES[Integer.parseInt(cur)], yuan(money.balance), yuan(money.available),
					yuan(money.frozen()), yuan(value), yuan(money.balance + value), cur });
		}
		return page(req, new RecordSet("trade.funds").column(U, "~moneytype", "币种").column(S, "fundbal", "资金余额")
				.column(S, "fundavl", "可用资金").column(S, "frzamt", "冻结资金").column(S, "stkmktval", "证券市值")
				.column(S, "totalasset", "总资产").column(S, "poststr", "定位串", true), rows);
	}

	/** 500/10: positions at the current price; income = market value - cost. */
	private Reply holdings(Request req, Account a, Moment m) {
		List<Object[]> rows = new ArrayList<>();
		for (Account.Position p : a.positions.values()) {
			long last = m.quote(security(p.code, p.market)).last(), value = last * p.balance;
			String cost = BigDecimal.valueOf(p.cost).divide(BigDecimal.valueOf(p.balance * 100), 3, RoundingMode.HALF_UP)
					.toPlainString();
			rows.add(new Object[] { p.code, p.name, Long.toString(p.balance), Long.toString(p.available), cost, yuan(last),
					yuan(value), yuan(value - p.cost), p.market, a.holders.getOrDefault(p.market, ""), p.market + p.code });
		}
		return page(req, new RecordSet("trade.holdings").column(S, "stkcode", "证券代码").column(U, "stkname", "证券名称")
				.column(S, "stkbal", "股份余额").column(S, "stkavl", "可用股份").column(S, "costprice", "成本价")
				.column(S, "lastprice", "最新价").column(S, "mktval", "市值").column(S, "income", "浮动盈亏")
				.column(S, "market", "市场代码").column(S, "secuid", "股东代码").column(S, "poststr", "定位串", true), rows);
	}

	private static RecordSet ordersSet(String name, boolean history) {
		RecordSet rs = new RecordSet(name).column(S, "ordersno", "合同号").column(S, "stkcode", "证券代码")
				.column(U, "stkname", "证券名称").column(U, "~bsflag", "买卖方向").column(S, "orderprice", "委托价格")
				.column(S, "orderqty", "委托数量").column(S, "matchqty", "成交数量").column(S, "cancelqty", "撤单数量")
				.column(U, "~orderstatus", "委托状态");
		if (history)
			rs.column(S, "orderdate", "委托日期");
		return rs.column(S, "ordertime", "委托时间").column(S, "market", "市场代码").column(S, "secuid", "股东代码")
				.column(S, "poststr", "定位串", true);
	}

	private static Object[] orderRow(Account.Order o, boolean history) {
		return orderRow(o.sno, o.date, o.time, o.code, o.name, o.side(), yuan(o.price), Long.toString(o.qty),
				Long.toString(o.matched), Long.toString(o.cancelled), o.status(), o.market, o.secuid, history);
	}

	/** A row of ordersSet (quantities and price as text). */
	static Object[] orderRow(int sno, LocalDate date, LocalTime time, String code, String name, String side, String price,
			String qty, String matched, String cancelled, String status, String market, String secuid, boolean history) {
		List<Object> v = new ArrayList<>(List.of(Integer.toString(sno), code, name, side, price, qty, matched, cancelled, status));
		if (history)
			v.add(date.format(YMD));
		v.addAll(List.of(time.format(HMS), market, secuid, date.format(YMD) + String.format("%09d", sno)));
		return v.toArray();
	}

	private static RecordSet dealsSet(String name, boolean history) {
		RecordSet rs = new RecordSet(name).column(S, "matchsno", "成交编号").column(S, "ordersno", "合同号")
				.column(S, "stkcode", "证券代码").column(U, "stkname", "证券名称").column(U, "~bsflag", "买卖方向")
				.column(S, "matchprice", "成交价格").column(S, "matchqty", "成交数量").column(S, "matchamt", "成交金额");
		if (history)
			rs.column(S, "matchdate", "成交日期");
		return rs.column(S, "matchtime", "成交时间").column(S, "market", "市场代码").column(S, "secuid", "股东代码")
				.column(S, "poststr", "定位串", true);
	}

	private static Object[] dealRow(Account.Deal d, boolean history) {
		Account.Order o = d.order();
		List<Object> v = new ArrayList<>(List.of(Integer.toString(d.sno()), Integer.toString(o.sno), o.code, o.name,
				o.side(), yuan(d.price()), Long.toString(d.qty()), yuan(d.amount())));
		if (history)
			v.add(d.date().format(YMD));
		v.addAll(List.of(d.time().format(HMS), o.market, o.secuid, d.date().format(YMD) + String.format("%09d", d.sno())));
		return v.toArray();
	}

	/** strdate and enddate (yyyyMMdd); null when one is missing or bad or they are in the wrong order. */
	static LocalDate[] range(Request req) {
		try {
			LocalDate from = LocalDate.parse(req.param("strdate", "").trim(), YMD);
			LocalDate to = LocalDate.parse(req.param("enddate", "").trim(), YMD);
			return from.isAfter(to) ? null : new LocalDate[] { from, to };
		} catch (DateTimeParseException e) {
			return null;
		}
	}

	/**
	 * Adds the rows (poststr last) to rs in poststr order: all of them, or with count= up to count rows
	 * after the row whose poststr is poststr= (empty or missing: from the first).
	 */
	static Reply page(Request req, RecordSet rs, List<Object[]> rows) {
		rows.sort(Comparator.comparing(r -> (String) r[r.length - 1]));
		String c = req.param("count", "").trim(), after = req.param("poststr", "").trim();
		int count = c.matches("\\d{1,6}") ? Integer.parseInt(c) : 0;
		for (Object[] r : rows)
			if (count == 0 || ((String) r[r.length - 1]).compareTo(after) > 0 && rs.rowCount() < count)
				rs.row(r);
		return Reply.ok(rs);
	}
}
