// Stand-in for the broker's fund server: open-end funds and golden-financing (黄金理财) products, from
// fundcompanies.tsv, funds.tsv and golden.tsv. Net values follow QuoteModel's daily model seeded by code and
// day (a fund in its subscription period stays at its base value); the latest is that of the last complete
// trading day. Without a trade session: 504/21 companies, 504/22 styles, 504/23 statuses, 504/24 and 100/26
// (the fund table: tacode, style, status, ofname (hex of UTF-16LE, part of the name or code), ofcode list,
// count/poststr paging), 504/25 ranking by the growth of a period, 504/26 rating (paged). On the trade
// account (Account): 100/24 (a fund and the available cash), 500/34 subscribe, 500/35 purchase, 500/36
// redeem, 500/37 cancel, 500/38 convert, 500/39 dividend method, 500/40 cancellable orders, 500/41 holdings,
// 500/42 today's fund orders, 500/44 open a fund account, 500/48 companies, 500/49 customer data, 500/50 a
// fund's name, 500/33 golden-financing products. Orders freeze cash or shares and are confirmed at the net
// value of their trading day on the first use of a later day (settle); the pending ones can be cancelled.
package standin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;

final class FundFunctions {
	private static final DateTimeFormatter YMD = DateTimeFormatter.BASIC_ISO_DATE;
	private static final DateTimeFormatter HMS = DateTimeFormatter.ofPattern("HH:mm:ss");
	private static final int S = RecordSet.STRING, U = RecordSet.UNICODE;
	static final String RMB = "0";
	static final String[] STYLES = { "", "股票型基金", "混合型基金", "债券型基金", "指数型基金", "集合理财" };
	static final String[] STATUSES = { "", "认购期", "开放", "暂停申购", "暂停赎回", "封闭期" };
	static final String[] RISKS = { "", "低风险", "中低风险", "中风险", "中高风险", "高风险" };
	static final String[] PERIODS = { "", "最近一天", "最近一周", "最近一月", "最近六月", "最近一年" };
	static final String[] METHODS = { "红利转投", "现金分红" };
	static final String[] SEXES = { "", "男", "女" };
	static final Map<String, String> ID_TYPES = new LinkedHashMap<>();
	/** The error code the app answers with its risk confirmation (then chkriskflag=0). */
	static final String RISK = "-88001";
	/** Smallest subscription or purchase, and the step of golden-financing amounts (cents). */
	static final long MIN_AMOUNT = 100000, GOLDEN_STEP = 100000;

	record Company(String code, String name, String fullName) {
	}

	/** A fund: status "1".."5" (STATUSES), style "1".."5", risk 1..5, base net value in 1/10000. */
	record Fund(String code, String name, String ta, String style, String status, int risk, long base, int stars,
			boolean golden, QuoteModel.Security sec) {
		int st() {
			return status.charAt(0) - '0';
		}
	}

	static final Map<String, Company> COMPANIES = new LinkedHashMap<>();
	static final Map<String, Fund> FUNDS = new TreeMap<>();

	static {
		String[] ids = { "0", "身份证", "1", "护照", "2", "军官证", "3", "士兵证", "4", "港澳居民来往内地通行证", "A", "台湾居民来往大陆通行证",
				"B", "外国人永久居留证" };
		for (int i = 0; i < ids.length; i += 2)
			ID_TYPES.put(ids[i], ids[i + 1]);
		for (String[] r : StandInServer.table("fundcompanies.tsv")) {
			if (r.length != 3 || !r[0].trim().matches("\\d{2}") || r[1].isBlank()
					|| COMPANIES.put(r[0].trim(), new Company(r[0].trim(), r[1].trim(), r[2].trim())) != null)
				throw new IllegalStateException("fundcompanies.tsv: 3 columns, a new 2-digit tacode, a name: " + String.join("|", r));
		}
		load("funds.tsv", false);
		load("golden.tsv", true);
	}

	private static void load(String file, boolean golden) {
		for (String[] r : StandInServer.table(file)) {
			try {
				if (r.length != 9)
					throw new IllegalStateException("9 columns expected");
				String code = r[0].trim(), ta = r[2].trim(), style = r[3].trim(), status = r[4].trim(), model = r[7].trim();
				int risk = Integer.parseInt(r[5].trim()), stars = Integer.parseInt(r[8].trim());
				BigDecimal b = new BigDecimal(r[6].trim()).movePointRight(4);
				long base = b.stripTrailingZeros().scale() <= 0 ? b.longValueExact() : 0;
				if (!code.matches("\\d{6}") || code.startsWith("93") != golden || r[1].isBlank() || !COMPANIES.containsKey(ta)
						|| !style.matches("[1-5]") || style.equals("5") != golden || !status.matches("[1-5]") || risk < 1 || risk > 5
						|| base <= 0 || !List.of("ofund", "fund", "bond", "index").contains(model) || stars < 0 || stars > 5
						|| status.equals("1") && (base != 10000 || stars != 0) || golden && stars != 0)
					throw new IllegalStateException("code (93xxxx for golden financing only), name, tacode, style 1..4 (5 golden), "
							+ "status 1..5, risk 1..5, net value > 0 (4 decimals; 1.0000 in the subscription period), "
							+ "model ofund/fund/bond/index, stars 0..5 (0 in the subscription period and for golden financing)");
				QuoteModel.Security sec = new QuoteModel.Security(code, 0, model, r[1].trim(), "", base, "", fnv("fund/" + code), 0);
				if (FUNDS.put(code, new Fund(code, r[1].trim(), ta, style, status, risk, base, stars, golden, sec)) != null)
					throw new IllegalStateException("duplicate code");
			} catch (RuntimeException e) {
				throw new IllegalStateException(file + ": bad row " + String.join("|", r) + ": " + e.getMessage(), e);
			}
		}
	}

	private final TradeFunctions trade;

	private FundFunctions(TradeFunctions trade) {
		this.trade = trade;
		for (Fund f : FUNDS.values())
			if (JtlFunctions.PRODUCTS.containsKey(f.code))
				throw new IllegalStateException("funds.tsv: code of a JTL product " + f.code);
	}

	static void register(StandInServer server, TradeFunctions trade) {
		FundFunctions f = new FundFunctions(trade);
		server.register(504, 21, req -> Reply.ok(companies()));
		server.register(504, 22, req -> Reply.ok(codes("fund.styles", "style", "基金类型代码", "stylename", "基金类型", STYLES)));
		server.register(504, 23, req -> Reply.ok(codes("fund.statuses", "status", "基金状态代码", "statusname", "基金状态", STATUSES)));
		server.register(504, 24, FundFunctions::table);
		server.register(100, 26, FundFunctions::table);
		server.register(504, 25, FundFunctions::ranking);
		server.register(504, 26, FundFunctions::rating);
		server.register(100, 24, trade.handler(f::info));
		server.register(500, 34, trade.handler((req, a, m) -> f.buy(req, a, m, true)));
		server.register(500, 35, trade.handler((req, a, m) -> f.buy(req, a, m, false)));
		server.register(500, 36, trade.handler((req, a, m) -> f.redeem(req, a, m, false)));
		server.register(500, 37, trade.handler(f::cancel));
		server.register(500, 38, trade.handler((req, a, m) -> f.redeem(req, a, m, true)));
		server.register(500, 39, trade.handler(f::dividend));
		server.register(500, 40, trade.handler((req, a, m) -> orders(req, a, o -> o.pending(), "fund.cancellable")));
		server.register(500, 41, trade.handler((req, a, m) -> holdings(req, a, m)));
		server.register(500, 42, trade.handler((req, a, m) -> orders(req, a, o -> o.date.equals(m.today()), "fund.orders")));
		server.register(500, 44, trade.handler(f::open));
		server.register(500, 48, trade.handler((req, a, m) -> accounts(a)));
		server.register(500, 49, trade.handler((req, a, m) -> customer(a)));
		server.register(500, 50, trade.handler((req, a, m) -> name(req, m)));
		server.register(500, 33, trade.handler((req, a, m) -> golden(req, m)));
	}

	private static Reply error(String text) {
		return Reply.ok(RecordSet.error(text));
	}

	private static long fnv(String s) {
		long h = 0xCBF29CE484222325L;
		for (byte b : s.getBytes(StandardCharsets.UTF_8))
			h = (h ^ (b & 0xFF)) * 0x100000001B3L;
		return h;
	}

	// ---- net values -------------------------------------------------------------------------------

	/** The net value (1/10000) at the close of the last trading day on or before day. */
	static long nav(Fund f, LocalDate day) {
		return f.status.equals("1") ? f.base : new QuoteModel.History(f.sec, day, 1).close[0];
	}

	/** The day of the latest net value at a time: the shown trading day once complete, else the one before. */
	static LocalDate navDay(LocalDateTime at) {
		QuoteModel.Now now = QuoteModel.now(at);
		return now.slots() == QuoteModel.SLOTS ? now.day() : QuoteModel.tradingOnOrBefore(now.day().minusDays(1));
	}

	/** The trading day whose net value prices an order of day d: d, or the next trading day. */
	static LocalDate tradeDay(LocalDate d) {
		while (!QuoteModel.trading(d))
			d = d.plusDays(1);
		return d;
	}

	static String navText(long nav) {
		return BigDecimal.valueOf(nav, 4).toPlainString();
	}

	/** Growth in hundredths of a percent from the close of from to the close of to. */
	static long growth(Fund f, LocalDate from, LocalDate to) {
		long a = nav(f, from), b = nav(f, to);
		return Math.round((b - a) * 10000.0 / a);
	}

	static String pct(long hundredths) {
		return BigDecimal.valueOf(hundredths, 2).toPlainString();
	}

	/** The start of ordertype's period (1 day, 2 week, 3 month, 4 six months, 5 year) before end. */
	static LocalDate start(LocalDate end, int type) {
		LocalDate d = switch (type) {
		case 1 -> end.minusDays(1);
		case 2 -> end.minusWeeks(1);
		case 3 -> end.minusMonths(1);
		case 4 -> end.minusMonths(6);
		default -> end.minusYears(1);
		};
		return QuoteModel.tradingOnOrBefore(d);
	}

	static Fund fund(String code) {
		return code == null ? null : FUNDS.get(code.trim());
	}

	static String shares(long hundredths) {
		return TradeFunctions.yuan(hundredths);
	}

	// ---- lists without a trade session ------------------------------------------------------------

	private static RecordSet companies() {
		RecordSet rs = new RecordSet("fund.companies").column(S, "tacode", "基金公司代码").column(U, "taname", "基金公司")
				.column(U, "tafullname", "基金公司全称");
		for (Company c : COMPANIES.values())
			rs.row(c.code, c.name, c.fullName);
		return rs;
	}

	private static RecordSet codes(String set, String code, String codeDesc, String name, String nameDesc, String[] names) {
		RecordSet rs = new RecordSet(set).column(S, code, codeDesc).column(U, name, nameDesc);
		for (int i = 1; i < names.length; i++)
			rs.row(Integer.toString(i), names[i]);
		return rs;
	}

	/** A hex text of UTF-16LE bytes (the app's Hex(unistr2Bytes(name))) decoded; other text as it is. */
	static String unhex(String s) {
		String t = s == null ? "" : s.trim();
		if (t.isEmpty() || t.length() % 4 != 0 || !t.matches("[0-9a-fA-F]+"))
			return t;
		return new String(HexFormat.of().parseHex(t), StandardCharsets.UTF_16LE);
	}

	/**
	 * 504/24 and 100/26: the funds matching tacode=, style=, status= (exact), ofname= (part of the name or
	 * the start of the code) and ofcode= (comma list), each when not empty; count/poststr paging by code.
	 */
	private static Reply table(Request req) {
		String ta = req.param("tacode", "").trim(), style = req.param("style", "").trim();
		String status = req.param("status", "").trim(), name = unhex(req.param("ofname"));
		List<String> codes = new ArrayList<>();
		for (String c : req.param("ofcode", "").split(","))
			if (!c.isBlank())
				codes.add(c.trim());
		LocalDate day = navDay(QuoteModel.clock());
		LocalDate before = QuoteModel.tradingOnOrBefore(day.minusDays(1));
		List<Object[]> rows = new ArrayList<>();
		for (Fund f : FUNDS.values()) {
			if (!ta.isEmpty() && !ta.equals(f.ta) || !style.isEmpty() && !style.equals(f.style)
					|| !status.isEmpty() && !status.equals(f.status) || !codes.isEmpty() && !codes.contains(f.code)
					|| !name.isEmpty() && !f.name.contains(name) && !f.code.startsWith(name))
				continue;
			rows.add(new Object[] { f.name, navText(nav(f, day)), STATUSES[f.st()], f.code, pct(growth(f, before, day)),
					day.format(YMD), STYLES[f.style.charAt(0) - '0'], COMPANIES.get(f.ta).name, RISKS[f.risk], f.code });
		}
		return TradeFunctions.page(req, new RecordSet("fund.list").column(U, "FundName", "基金名称")
				.column(S, "UnitNetValue", "单位净值").column(U, "FundStatus", "基金状态").column(S, "TradingCode", "基金代码")
				.column(S, "DayGrowth", "日增长率(%)").column(S, "NavDate", "净值日期").column(U, "FundType", "基金类型")
				.column(U, "FundCompany", "基金公司").column(U, "RiskLevel", "风险等级").column(S, "poststr", "定位串", true), rows);
	}

	/** The style= filter: "" (all) or a style code; null when it is none. */
	private static String style(Request req) {
		String s = req.param("style", "").trim();
		return s.isEmpty() || s.matches("[1-5]") ? s : null;
	}

	/**
	 * 504/25: the funds of style= (all when empty) past their subscription period, by their growth over
	 * ordertype's period (1 day, 2 week, 3 month, 4 six months, 5 year; default 1), best first; count=.
	 */
	private static Reply ranking(Request req) {
		String style = style(req), t = req.param("ordertype", "").trim();
		if (style == null)
			return error("基金类型无效");
		if (!t.matches("[1-5]?"))
			return error("排名周期无效");
		int type = t.isEmpty() ? 1 : Integer.parseInt(t);
		LocalDate end = navDay(QuoteModel.clock()), from = start(end, type);
		List<Object[]> list = new ArrayList<>();
		for (Fund f : FUNDS.values())
			if ((style.isEmpty() || style.equals(f.style)) && !f.status.equals("1"))
				list.add(new Object[] { f, growth(f, from, end) });
		list.sort(Comparator.comparing((Object[] x) -> -(Long) x[1]).thenComparing(x -> ((Fund) x[0]).code));
		List<Object[]> rows = new ArrayList<>();
		for (Object[] x : list) {
			Fund f = (Fund) x[0];
			rows.add(new Object[] { f.name, Integer.toString(rows.size() + 1), pct((Long) x[1]), navText(nav(f, end)),
					navText(nav(f, from)), end.format(YMD), COMPANIES.get(f.ta).name, f.code, RISKS[f.risk],
					String.format("%04d", rows.size() + 1) });
		}
		return TradeFunctions.page(req, new RecordSet("fund.ranking").column(U, "ofname", "基金名称").column(S, "rank", "排名")
				.column(S, "growth", PERIODS[type] + "增长率(%)").column(S, "nav", "单位净值").column(S, "begnav", "期初净值")
				.column(S, "navdate", "净值日期").column(U, "~tacode", "基金公司").column(S, "ofcode", "基金代码")
				.column(U, "~ofriskvalue", "风险等级").column(S, "poststr", "定位串", true), rows);
	}

	/** 504/26: the rated funds of style= (all when empty), most stars first, then by code; count/poststr paging. */
	private static Reply rating(Request req) {
		String style = style(req);
		if (style == null)
			return error("基金类型无效");
		LocalDate end = navDay(QuoteModel.clock()), from = start(end, 5);
		List<Object[]> rows = new ArrayList<>();
		for (Fund f : FUNDS.values())
			if ((style.isEmpty() || style.equals(f.style)) && f.stars > 0)
				rows.add(new Object[] { f.name, "★".repeat(f.stars) + "☆".repeat(5 - f.stars), pct(growth(f, from, end)),
						navText(nav(f, end)), f.code, Integer.toString(f.stars), STYLES[f.style.charAt(0) - '0'],
						COMPANIES.get(f.ta).name, (5 - f.stars) + f.code });
		return TradeFunctions.page(req, new RecordSet("fund.rating").column(U, "ofname", "基金名称").column(U, "~stars", "评级")
				.column(S, "growth", "近一年增长率(%)").column(S, "nav", "单位净值").column(S, "ofcode", "基金代码")
				.column(S, "stars", "星级").column(U, "~style", "基金类型").column(U, "~tacode", "基金公司")
				.column(S, "poststr", "定位串", true), rows);
	}

	// ---- fund information on the trade account ----------------------------------------------------

	/** A refused fundid= (given and not the account's); else null. */
	private static String fundid(Request req, Account a) {
		String f = req.param("fundid", "").trim();
		return f.isEmpty() || f.equals(a.fundid) ? null : "资金账号不存在";
	}

	/**
	 * 100/24: ofcode=. Set 0: the fund (by index 1 name, 3 status, 4 net value; ofriskvalue its risk level);
	 * empty for an unknown code. Set 1: fundavl.
	 */
	private Reply info(Request req, Account a, TradeFunctions.Moment m) {
		if (fundid(req, a) != null)
			return error(fundid(req, a));
		RecordSet rs = new RecordSet("fund.info").column(S, "ofcode", "基金代码").column(U, "ofname", "基金名称")
				.column(S, "tacode", "基金公司代码").column(U, "~status", "基金状态").column(S, "nav", "基金净值")
				.column(S, "ofriskvalue", "风险等级代码").column(U, "~ofriskvalue", "风险等级").column(S, "status", "基金状态代码")
				.column(U, "~tacode", "基金公司").column(S, "navdate", "净值日期").column(U, "~style", "基金类型")
				.column(S, "minamt", "最低金额");
		Fund f = fund(req.param("ofcode"));
		if (f != null) {
			LocalDate day = navDay(m.at);
			rs.row(f.code, f.name, f.ta, STATUSES[f.st()], navText(nav(f, day)), Integer.toString(f.risk), RISKS[f.risk],
					f.status, COMPANIES.get(f.ta).name, day.format(YMD), STYLES[f.style.charAt(0) - '0'],
					TradeFunctions.yuan(MIN_AMOUNT));
		}
		return Reply.ok(rs, new RecordSet("fund.funds").column(S, "fundavl", "可用资金")
				.row(TradeFunctions.yuan(a.fundavl(RMB))));
	}

	/** 500/50: ofcode=: the fund's code, name, company, status and net value; empty for an unknown code. */
	private static Reply name(Request req, TradeFunctions.Moment m) {
		RecordSet rs = new RecordSet("fund.name").column(S, "ofcode", "基金代码").column(U, "ofname", "基金名称")
				.column(S, "tacode", "基金公司代码").column(U, "~tacode", "基金公司").column(U, "~status", "基金状态")
				.column(S, "nav", "基金净值");
		Fund f = fund(req.param("ofcode"));
		if (f != null)
			rs.row(f.code, f.name, f.ta, COMPANIES.get(f.ta).name, STATUSES[f.st()], navText(nav(f, navDay(m.at))));
		return Reply.ok(rs);
	}

	/** 500/33: the golden-financing products (visible column 2 the code); count/poststr paging. */
	private static Reply golden(Request req, TradeFunctions.Moment m) {
		LocalDate day = navDay(m.at);
		List<Object[]> rows = new ArrayList<>();
		for (Fund f : FUNDS.values())
			if (f.golden)
				rows.add(new Object[] { f.name, STATUSES[f.st()], f.code, navText(nav(f, day)), day.format(YMD), RISKS[f.risk],
						COMPANIES.get(f.ta).name, TradeFunctions.yuan(GOLDEN_STEP), f.code });
		return TradeFunctions.page(req, new RecordSet("fund.golden").column(U, "ofname", "产品名称")
				.column(U, "~status", "产品状态").column(S, "ofcode", "产品代码").column(S, "nav", "单位净值")
				.column(S, "navdate", "净值日期").column(U, "~ofriskvalue", "风险等级").column(U, "~tacode", "管理人")
				.column(S, "minamt", "起点金额").column(S, "poststr", "定位串", true), rows);
	}

	/** 500/48: the fund companies: tacode, name, whether the account has opened a fund account there. */
	private static Reply accounts(Account a) {
		RecordSet rs = new RecordSet("fund.accounts").column(S, "tacode", "基金公司代码").column(U, "taname", "基金公司")
				.column(U, "~opened", "开户状态").column(S, "taacct", "基金账号");
		for (Company c : COMPANIES.values())
			rs.row(c.code, c.name, a.taAccounts.containsKey(c.code) ? "已开户" : "未开户", a.taAccounts.getOrDefault(c.code, ""));
		return Reply.ok(rs);
	}

	/** 500/49: the customer's data for the account form; empty when customers.tsv has none. */
	private static Reply customer(Account a) {
		RecordSet rs = new RecordSet("fund.customer").column(U, "custname", "客户姓名").column(U, "~sex", "性别")
				.column(S, "sex", "性别代码").column(U, "~idtype", "证件类型").column(S, "idtype", "证件类型代码")
				.column(S, "idno", "证件号码").column(U, "addr", "联系地址").column(S, "postid", "邮政编码")
				.column(S, "telno", "联系电话");
		Account.Info i = a.info;
		if (i != null)
			rs.row(a.name, SEXES[Integer.parseInt(i.sex())], i.sex(), ID_TYPES.get(i.idtype()), i.idtype(), i.idno(), i.addr(),
					i.postid(), i.telno());
		return Reply.ok(rs);
	}

	/** 500/41: the holdings at the latest net value (ofname, ofcode, ofavl for the fund forms). */
	private static Reply holdings(Request req, Account a, TradeFunctions.Moment m) {
		LocalDate day = navDay(m.at);
		List<Object[]> rows = new ArrayList<>();
		for (Account.FundHolding h : a.funds.values()) {
			Fund f = FUNDS.get(h.code);
			long nav = nav(f, day), value = h.shares * nav / 10000;
			rows.add(new Object[] { f.name, f.code, shares(h.shares), shares(h.available), navText(nav), TradeFunctions.yuan(value),
					TradeFunctions.yuan(value - h.cost), METHODS[h.method.charAt(0) - '0'], COMPANIES.get(f.ta).name,
					a.taAccounts.getOrDefault(f.ta, ""), f.ta, h.method, f.code });
		}
		return TradeFunctions.page(req, new RecordSet("fund.holdings").column(U, "ofname", "基金名称")
				.column(S, "ofcode", "基金代码").column(S, "ofbal", "基金份额").column(S, "ofavl", "可用份额")
				.column(S, "nav", "最新净值").column(S, "mktval", "参考市值").column(S, "income", "浮动盈亏")
				.column(U, "~dividmethod", "分红方式").column(U, "~tacode", "基金公司").column(S, "taacct", "基金账号")
				.column(S, "tacode", "基金公司代码").column(S, "dividmethod", "分红方式代码").column(S, "poststr", "定位串", true), rows);
	}

	// ---- orders -----------------------------------------------------------------------------------

	/** The type of an order as the tables show it. */
	static String side(Account.FundOrder o) {
		return switch (o.type) {
		case 34 -> "基金认购";
		case 35 -> "基金申购";
		case 36 -> "基金赎回";
		case 38 -> "基金转换";
		case 39 -> "分红设置";
		case 56 -> "理财买入";
		default -> "提前终止";
		};
	}

	static String status(Account.FundOrder o) {
		return o.type > 39 ? "已成交" : o.status == Account.FundOrder.PENDING ? "未确认"
				: o.status == Account.FundOrder.CONFIRMED ? "已确认" : "已撤单";
	}

	/** 500/40 and 500/42: the fund orders (not JTL) that pass which, by order number. */
	private static Reply orders(Request req, Account a, Predicate<Account.FundOrder> which, String set) {
		List<Object[]> rows = new ArrayList<>();
		for (Account.FundOrder o : a.fundOrders)
			if (o.type <= 39 && which.test(o)) {
				boolean money = o.type == 34 || o.type == 35, done = o.status == Account.FundOrder.CONFIRMED;
				rows.add(new Object[] { o.name, o.code, side(o), money ? TradeFunctions.yuan(o.amount) : "",
						o.type == 36 || o.type == 38 ? shares(o.qty) : "", status(o), Integer.toString(o.sno), o.other, o.otherName,
						o.type == 39 ? METHODS[o.method.charAt(0) - '0'] : "", done && o.type < 39 ? navText(o.nav) : "",
						done && o.type < 39 ? shares(o.confQty) : "", done && o.type < 39 ? TradeFunctions.yuan(o.confAmount) : "",
						o.date.format(YMD), o.time.format(HMS), o.secuid, o.date.format(YMD) + String.format("%09d", o.sno) });
			}
		return TradeFunctions.page(req, new RecordSet(set).column(U, "ofname", "基金名称").column(S, "ofcode", "基金代码")
				.column(U, "~bsflag", "业务类型").column(S, "orderamt", "委托金额").column(S, "orderqty", "委托份额")
				.column(U, "~orderstatus", "委托状态").column(S, "sno", "申请编号").column(S, "otherofcode", "转入基金代码")
				.column(U, "othername", "转入基金名称").column(U, "~dividmethod", "分红方式").column(S, "confnav", "确认净值")
				.column(S, "confqty", "确认份额").column(S, "confamt", "确认金额").column(S, "orderdate", "委托日期")
				.column(S, "ordertime", "委托时间").column(S, "taacct", "基金账号").column(S, "poststr", "定位串", true), rows);
	}

	/** The rows of 500/8 (history: 500/12) for the fund and JTL orders of the days that pass which. */
	static List<Object[]> orderRows(Account a, Predicate<LocalDate> which, boolean history) {
		List<Object[]> rows = new ArrayList<>();
		for (Account.FundOrder o : a.fundOrders) {
			if (!which.test(o.date))
				continue;
			boolean jtl = o.type > 39, done = o.status == Account.FundOrder.CONFIRMED, money = o.type == 34 || o.type == 35;
			String qty = jtl ? Long.toString(o.qty) : money ? TradeFunctions.yuan(o.amount) : o.type == 39 ? "0" : shares(o.qty);
			String price = jtl ? TradeFunctions.yuan(o.amount / o.qty) : done && o.type < 39 ? navText(o.nav) : "";
			String matched = jtl ? qty : done && o.type < 39 ? shares(o.confQty) : "0";
			rows.add(TradeFunctions.orderRow(o.sno, o.date, o.time, o.code, o.name, side(o), price, qty, matched,
					o.status == Account.FundOrder.CANCELLED ? qty : "0", status(o), o.market, o.secuid, history));
		}
		return rows;
	}

	/** The order reply: sno and a message. */
	private static Reply placed(Account.FundOrder o, String what) {
		return Reply.ok(new RecordSet("fund.order").column(S, "sno", "申请编号").column(U, "msg", "结果")
				.row(Integer.toString(o.sno), what + "已受理，申请编号" + o.sno));
	}

	/** Why type (34 subscribe, 35 purchase, 36 redeem) is refused by the fund's status; null when allowed. */
	static String refusal(Fund f, int type) {
		String s = f.status;
		if (type == 34)
			return s.equals("1") ? null : "该基金不在认购期";
		if (type == 35)
			return s.equals("2") || s.equals("4") ? null
					: s.equals("1") ? "该基金尚在认购期，请办理认购" : s.equals("3") ? "该基金暂停申购" : "该基金处于封闭期，不能申购";
		return s.equals("2") || s.equals("3") ? null
				: s.equals("1") ? "该基金尚在认购期，不能赎回" : s.equals("4") ? "该基金暂停赎回" : "该基金处于封闭期，不能赎回";
	}

	/** tacode= when given must be the fund's company. */
	private static boolean company(Request req, Fund f) {
		String t = req.param("tacode", "").trim();
		return t.isEmpty() || t.equals(f.ta);
	}

	/**
	 * 500/34 (subscribe) and 500/35 (purchase): ofcode, tacode, orderamt (yuan; at least 1000, golden
	 * financing in whole thousands), chkriskflag (the last value; 0 accepts a fund riskier than the
	 * customer), fundid. Freezes the amount; a pending order.
	 */
	private Reply buy(Request req, Account a, TradeFunctions.Moment m, boolean subscribe) {
		String what = subscribe ? "认购" : "申购", bad = fundid(req, a);
		if (bad != null)
			return error(bad);
		Fund f = fund(req.param("ofcode"));
		if (f == null)
			return error("无此基金");
		if (!company(req, f))
			return error("基金公司代码与基金不符");
		if ((bad = refusal(f, subscribe ? 34 : 35)) != null)
			return error(bad);
		if (!a.taAccounts.containsKey(f.ta))
			return error("您尚未开立" + COMPANIES.get(f.ta).name + "的基金账户，请先办理基金开户");
		long amount = TradeFunctions.cents(req.param("orderamt", ""));
		if (amount <= 0)
			return error(what + "金额无效");
		if (f.golden && amount % GOLDEN_STEP != 0)
			return error(what + "金额必须是1000的倍数");
		if (amount < MIN_AMOUNT)
			return error(what + "金额不能低于" + TradeFunctions.yuan(MIN_AMOUNT) + "元");
		if (f.risk > a.risk && !"0".equals(req.param("chkriskflag", "").trim()))
			return error("[" + RISK + "]该基金的风险等级(" + RISKS[f.risk] + ")高于您的风险承受能力(" + Account.RISKS[a.risk] + ")");
		if (amount > a.fundavl(RMB))
			return error("可用资金不足");
		a.money(RMB).available -= amount;
		Account.FundOrder o = new Account.FundOrder(trade.nextOrder(), m.at, subscribe ? 34 : 35, f.code, f.name,
				a.taAccounts.get(f.ta), amount, 0);
		a.fundOrders.add(o);
		return placed(o, what);
	}

	/**
	 * 500/36 (redeem) and 500/38 (convert into otherofcode, a fund of the same company open for purchase):
	 * ofcode, tacode, orderqty (shares, 2 decimals), redeemtype (0 cancel / 1 defer a large redemption),
	 * fundid. Freezes the shares; a pending order.
	 */
	private Reply redeem(Request req, Account a, TradeFunctions.Moment m, boolean convert) {
		String what = convert ? "转换" : "赎回", bad = fundid(req, a);
		if (bad != null)
			return error(bad);
		Fund f = fund(req.param("ofcode")), g = null;
		if (f == null)
			return error("无此基金");
		if (!company(req, f))
			return error("基金公司代码与基金不符");
		if (convert) {
			g = fund(req.param("otherofcode"));
			if (g == null)
				return error("无此转入基金");
			if (g == f)
				return error("转出与转入基金不能相同");
			if (!g.ta.equals(f.ta))
				return error("只能在同一基金公司的基金之间转换");
		}
		if ((bad = refusal(f, 36)) != null)
			return error(convert ? bad.replace("该基金", "转出基金").replace("不能赎回", "不能转出") : bad);
		if (convert && (bad = refusal(g, 35)) != null)
			return error(bad.replace("该基金", "转入基金").replace("不能申购", "不能转入").replace("请办理认购", "不能转入"));
		Account.FundHolding h = a.funds.get(f.code);
		if (h == null)
			return error("您没有持有该基金");
		long qty = TradeFunctions.cents(req.param("orderqty", ""));
		if (qty <= 0)
			return error(what + "份额无效");
		String type = req.param("redeemtype", "").trim();
		if (!type.matches("[01]?"))
			return error("巨额赎回处理方式无效");
		if (qty > h.available)
			return error("可用份额不足");
		h.available -= qty;
		Account.FundOrder o = new Account.FundOrder(trade.nextOrder(), m.at, convert ? 38 : 36, f.code, f.name,
				a.taAccounts.getOrDefault(f.ta, ""), 0, qty);
		o.method = type.isEmpty() ? "0" : type;
		if (convert) {
			o.other = g.code;
			o.otherName = g.name;
		}
		a.fundOrders.add(o);
		return placed(o, what);
	}

	/** 500/39: ofcode (a held fund), dividmethod (0 红利转投, 1 现金分红, not the current one); a pending order. */
	private Reply dividend(Request req, Account a, TradeFunctions.Moment m) {
		String bad = fundid(req, a), method = req.param("dividmethod", "").trim();
		if (bad != null)
			return error(bad);
		Fund f = fund(req.param("ofcode"));
		if (f == null)
			return error("无此基金");
		Account.FundHolding h = a.funds.get(f.code);
		if (h == null)
			return error("您没有持有该基金");
		if (!method.matches("[01]"))
			return error("分红方式无效");
		if (method.equals(h.method))
			return error("该基金的分红方式已是" + METHODS[method.charAt(0) - '0']);
		Account.FundOrder o = new Account.FundOrder(trade.nextOrder(), m.at, 39, f.code, f.name,
				a.taAccounts.getOrDefault(f.ta, ""), 0, 0);
		o.method = method;
		a.fundOrders.add(o);
		return placed(o, "分红方式设置");
	}

	/** 500/37: sno (ofcode and fundid checked when given): cancels a pending fund order, releasing what it froze. */
	private Reply cancel(Request req, Account a, TradeFunctions.Moment m) {
		String sno = req.param("sno", "").trim(), code = req.param("ofcode", "").trim();
		Account.FundOrder o = sno.matches("\\d{1,9}") ? a.fundOrder(Integer.parseInt(sno)) : null;
		if (fundid(req, a) != null || o == null || o.type > 39 || !code.isEmpty() && !code.equals(o.code))
			return error("委托不存在");
		if (o.status == Account.FundOrder.CANCELLED)
			return error("该委托已撤单");
		if (o.status == Account.FundOrder.CONFIRMED)
			return error("该委托已确认，不能撤单");
		if (o.type == 34 || o.type == 35)
			a.money(RMB).available += o.amount;
		else if (o.type == 36 || o.type == 38)
			a.funds.get(o.code).available += o.qty;
		o.status = Account.FundOrder.CANCELLED;
		return placed(o, "撤单");
	}

	/** Confirms the pending fund orders of trading days before today at their day's net value. */
	static void settle(Account a, LocalDateTime at) {
		for (Account.FundOrder o : a.fundOrders)
			if (o.pending() && tradeDay(o.date).isBefore(at.toLocalDate()))
				confirm(a, o, at);
	}

	private static void confirm(Account a, Account.FundOrder o, LocalDateTime at) {
		Fund f = FUNDS.get(o.code);
		LocalDate day = tradeDay(o.date);
		Account.Money money = a.money(RMB);
		o.status = Account.FundOrder.CONFIRMED;
		o.nav = nav(f, day);
		switch (o.type) {
		case 34, 35 -> {
			o.confQty = o.amount * 10000 / o.nav;
			o.confAmount = o.amount;
			Account.FundHolding h = a.holding(o.code);
			h.shares += o.confQty;
			h.available += o.confQty;
			h.cost += o.amount;
			money.balance -= o.amount;
			a.log(at, RMB, side(o), -o.amount, o.code + " " + o.name + " " + shares(o.confQty));
		}
		case 36 -> {
			o.confQty = o.qty;
			o.confAmount = o.qty * o.nav / 10000;
			take(a, o.code, o.qty);
			money.balance += o.confAmount;
			money.available += o.confAmount;
			a.log(at, RMB, side(o), o.confAmount, o.code + " " + o.name + " " + shares(o.qty));
		}
		case 38 -> {
			long in = nav(FUNDS.get(o.other), day), cost = take(a, o.code, o.qty);
			o.confQty = o.qty * o.nav / in;
			o.confAmount = o.qty * o.nav / 10000;
			Account.FundHolding h = a.holding(o.other);
			h.shares += o.confQty;
			h.available += o.confQty;
			h.cost += cost;
		}
		default -> {
			Account.FundHolding h = a.funds.get(o.code);
			if (h != null)
				h.method = o.method;
		}
		}
	}

	/** Takes qty frozen shares out of a holding (dropped when empty); returns their part of the cost. */
	private static long take(Account a, String code, long qty) {
		Account.FundHolding h = a.funds.get(code);
		long cost = Math.round((double) h.cost * qty / h.shares);
		h.cost -= cost;
		h.shares -= qty;
		if (h.shares == 0)
			a.funds.remove(code);
		return cost;
	}

	// ---- fund accounts ----------------------------------------------------------------------------

	/**
	 * 500/44: tacode, name and fullname (hex of UTF-16LE: the customer's name), idtype and idno and sex (as
	 * the customer data), addr (hex; not empty), postid (6 digits), telno. Opens the fund account
	 * tacode + custid at once. Row: tacode, taacct.
	 */
	private Reply open(Request req, Account a, TradeFunctions.Moment m) {
		Account.Info i = a.info;
		String ta = req.param("tacode", "").trim();
		if (i == null)
			return error("客户资料不全，请到营业部办理开户");
		if (!COMPANIES.containsKey(ta))
			return error("基金公司不存在");
		if (a.taAccounts.containsKey(ta))
			return error("您已开立" + COMPANIES.get(ta).name + "的基金账户");
		if (!a.name.equals(unhex(req.param("name"))) || !a.name.equals(unhex(req.param("fullname", a.name))))
			return error("客户姓名与客户资料不符");
		String idtype = req.param("idtype", "").trim();
		if (!ID_TYPES.containsKey(idtype))
			return error("证件类型无效");
		if (!idtype.equals(i.idtype()) || !req.param("idno", "").trim().equalsIgnoreCase(i.idno()))
			return error("证件与客户资料不符");
		if (!req.param("sex", "").trim().equals(i.sex()))
			return error("性别与客户资料不符");
		if (unhex(req.param("addr")).isBlank())
			return error("联系地址不能为空");
		if (!req.param("postid", "").trim().matches("\\d{6}"))
			return error("邮政编码无效");
		if (!req.param("telno", "").trim().matches("[0-9][0-9-]{5,19}"))
			return error("联系电话无效");
		a.taAccounts.put(ta, ta + a.custid);
		return Reply.ok(new RecordSet("fund.open").column(S, "tacode", "基金公司代码").column(S, "taacct", "基金账号")
				.row(ta, a.taAccounts.get(ta)));
	}

	// ---- seed rows of customers.tsv ---------------------------------------------------------------

	/** custinfo: custid, sex 1/2, ID type, ID number, address, postcode, phone. */
	static Account.Info info(String[] r) {
		String sex = r[2].trim(), type = r[3].trim(), no = r[4].trim(), post = r[6].trim(), tel = r[7].trim();
		if (!sex.matches("[12]") || !ID_TYPES.containsKey(type) || no.isEmpty() || r[5].isBlank() || !post.matches("\\d{6}")
				|| !tel.matches("[0-9][0-9-]{5,19}"))
			throw new IllegalStateException("sex 1/2, ID type (" + String.join(",", ID_TYPES.keySet())
					+ "), ID number, address, 6-digit postcode, phone");
		return new Account.Info(sex, type, no, r[5].trim(), post, tel);
	}

	/** taacct: custid, tacode (the account is tacode + custid). */
	static void taAccount(Account a, String[] r) {
		String ta = r[2].trim();
		if (!COMPANIES.containsKey(ta) || a.taAccounts.put(ta, ta + a.custid) != null)
			throw new IllegalStateException("a tacode of fundcompanies.tsv, once");
	}

	/** fund: custid, code, shares, cost net value, dividend method 0/1; the company's taacct row first. */
	static void holding(Account a, String[] r) {
		Fund f = fund(r[2]);
		long shares = TradeFunctions.cents(r[3]);
		BigDecimal cost = new BigDecimal(r[4].trim());
		String method = r[5].trim();
		if (f == null || !a.taAccounts.containsKey(f.ta) || a.funds.containsKey(f.code) || shares <= 0 || cost.signum() <= 0
				|| !method.matches("[01]"))
			throw new IllegalStateException("a fund of funds.tsv/golden.tsv (once, after the taacct row of its company), "
					+ "shares > 0 (2 decimals), cost net value > 0, dividend method 0/1");
		Account.FundHolding h = a.holding(f.code);
		h.shares = h.available = shares;
		h.cost = cost.multiply(BigDecimal.valueOf(shares)).setScale(0, RoundingMode.HALF_UP).longValueExact();
		h.method = method;
	}
}
