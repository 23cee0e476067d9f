// Stand-in for the broker's JTL (天利, quoted repurchase) functions, products from jtl.tsv: 100/27 (a product
// and the available cash), 500/55 (the products), 500/56 (buy: units at face value, a position at once),
// 500/57 (the held positions) and 500/58 (early termination: principal and interest at the early-termination
// yield for the days held). A position that reaches its term is paid back with interest at the yield at
// maturity on the first use of the account from that day (settle). Money in RMB; positions and orders are
// the account's (Account.jtl, Account.fundOrders types 56 and 58).
package standin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

final class JtlFunctions {
	private static final DateTimeFormatter YMD = DateTimeFormatter.BASIC_ISO_DATE;
	private static final int S = RecordSet.STRING, U = RecordSet.UNICODE;
	private static final String RMB = "0";

	/** A product: trade market, yields in % a year, term in days, face value per unit in cents, minimum units. */
	record Product(String code, String name, String market, BigDecimal due, BigDecimal early, int days, long face, long min) {
	}

	static final Map<String, Product> PRODUCTS = new LinkedHashMap<>();
	/** The last position number (成交编号), all accounts. */
	private static final AtomicInteger MATCH = new AtomicInteger(600000);

	static {
		for (String[] r : StandInServer.table("jtl.tsv")) {
			try {
				if (r.length != 8)
					throw new IllegalStateException("8 columns expected");
				String code = r[0].trim(), market = r[2].trim();
				BigDecimal due = new BigDecimal(r[3].trim()), early = new BigDecimal(r[4].trim());
				int days = Integer.parseInt(r[5].trim());
				long face = TradeFunctions.cents(r[6]), min = Long.parseLong(r[7].trim());
				if (!code.matches("\\d{6}") || r[1].isBlank() || !market.matches("[01]") || due.signum() <= 0
						|| early.signum() < 0 || early.compareTo(due) > 0 || days <= 0 || face <= 0 || min <= 0)
					throw new IllegalStateException("code, name, market 0/1, 0 <= early yield <= yield, days > 0, face > 0, min > 0");
				if (PRODUCTS.put(code, new Product(code, r[1].trim(), market, due, early, days, face, min)) != null)
					throw new IllegalStateException("duplicate code");
			} catch (RuntimeException e) {
				throw new IllegalStateException("jtl.tsv: bad row " + String.join("|", r) + ": " + e.getMessage(), e);
			}
		}
	}

	private final TradeFunctions trade;

	private JtlFunctions(TradeFunctions trade) {
		this.trade = trade;
		for (Product p : PRODUCTS.values())
			if (trade.security(p.code, null) != null)
				throw new IllegalStateException("jtl.tsv: code of a listed security " + p.code);
	}

	static void register(StandInServer server, TradeFunctions trade) {
		JtlFunctions f = new JtlFunctions(trade);
		server.register(100, 27, trade.handler((req, a, m) -> info(req, a)));
		server.register(500, 55, trade.handler((req, a, m) -> list(req)));
		server.register(500, 56, trade.handler(f::buy));
		server.register(500, 57, trade.handler((req, a, m) -> positions(req, a)));
		server.register(500, 58, trade.handler(f::terminate));
	}

	private static Reply error(String text) {
		return Reply.ok(RecordSet.error(text));
	}

	/** Interest in cents on principal at rate % a year for days (rounded down). */
	static long interest(long principal, BigDecimal rate, long days) {
		return BigDecimal.valueOf(principal).multiply(rate).multiply(BigDecimal.valueOf(days))
				.divide(BigDecimal.valueOf(36500), 0, RoundingMode.DOWN).longValueExact();
	}

	static String rate(BigDecimal r) {
		return r.setScale(2, RoundingMode.HALF_UP).toPlainString();
	}

	/**
	 * 100/27: stkcode=. Set 0: stkname, dueprice (yield at maturity), interprice (early-termination yield),
	 * gh_days, market, ...; empty for an unknown code. Set 1: t0fundavl (and fundavl).
	 */
	private static Reply info(Request req, Account a) {
		String f = req.param("fundid", "").trim();
		if (!f.isEmpty() && !f.equals(a.fundid))
			return error("资金账号不存在");
		RecordSet rs = new RecordSet("jtl.product").column(S, "stkcode", "产品代码").column(U, "stkname", "产品名称")
				.column(S, "dueprice", "到期年收益率(%)").column(S, "interprice", "提前终止年收益率(%)").column(S, "gh_days", "期限(天)")
				.column(S, "market", "市场代码").column(U, "~market", "市场").column(S, "price", "每份金额").column(S, "minqty", "最低份数");
		Product p = PRODUCTS.get(req.param("stkcode", "").trim());
		if (p != null)
			rs.row(p.code, p.name, rate(p.due), rate(p.early), Integer.toString(p.days), p.market,
					Account.MARKETS[Integer.parseInt(p.market)], TradeFunctions.yuan(p.face), Long.toString(p.min));
		String avl = TradeFunctions.yuan(a.fundavl(RMB));
		return Reply.ok(rs, new RecordSet("jtl.funds").column(S, "t0fundavl", "可用资金").column(S, "fundavl", "可用资金").row(avl, avl));
	}

	/** 500/55: the products (visible column 1 the code); count/poststr paging by code. */
	private static Reply list(Request req) {
		List<Object[]> rows = new ArrayList<>();
		for (Product p : PRODUCTS.values())
			rows.add(new Object[] { p.name, p.code, rate(p.due), rate(p.early), Integer.toString(p.days), TradeFunctions.yuan(p.face),
					Long.toString(p.min), p.market, p.code });
		return TradeFunctions.page(req, new RecordSet("jtl.list").column(U, "stkname", "产品名称").column(S, "stkcode", "产品代码")
				.column(S, "dueprice", "到期年收益率(%)").column(S, "interprice", "提前终止年收益率(%)").column(S, "gh_days", "期限(天)")
				.column(S, "price", "每份金额").column(S, "minqty", "最低份数").column(S, "market", "市场代码")
				.column(S, "poststr", "定位串", true), rows);
	}

	/** 500/57: the held positions (stkcode, stkname, market, matchqty, matchdate, matchcode for the termination). */
	private static Reply positions(Request req, Account a) {
		List<Object[]> rows = new ArrayList<>();
		for (Account.JtlPosition p : a.jtl)
			rows.add(new Object[] { p.name(), p.code(), Long.toString(p.qty()), p.date().format(YMD), p.end().format(YMD),
					TradeFunctions.yuan(p.principal()), rate(p.due()), rate(p.early()), p.market(), p.matchcode(),
					p.date().format(YMD) + p.matchcode() });
		return TradeFunctions.page(req, new RecordSet("jtl.positions").column(U, "stkname", "产品名称").column(S, "stkcode", "产品代码")
				.column(S, "matchqty", "持有份数").column(S, "matchdate", "成交日期").column(S, "enddate", "到期日期")
				.column(S, "amount", "本金").column(S, "dueprice", "到期年收益率(%)").column(S, "interprice", "提前终止年收益率(%)")
				.column(S, "market", "市场代码").column(S, "matchcode", "成交编号").column(S, "poststr", "定位串", true), rows);
	}

	/** The order reply: sno (合同号) and a message. */
	private static Reply placed(Account.FundOrder o, String text) {
		return Reply.ok(new RecordSet("jtl.order").column(S, "ordersno", "合同号").column(U, "msg", "结果")
				.row(Integer.toString(o.sno), text));
	}

	/** A refused market=/secuid= pair for product market; null when it is the account's holder there. */
	private static String holder(Request req, Account a, String market) {
		String m = req.param("market", "").trim(), secuid = req.param("secuid", "").trim();
		if (!a.holders.containsKey(market))
			return "您没有" + Account.MARKETS[Integer.parseInt(market)] + "股东账户";
		return m.equals(market) && secuid.equals(a.holders.get(market)) ? null : "股东账户与证券市场不符";
	}

	/** 500/56: market, secuid, stkcode, stkname, orderqty (whole units, at least the minimum); pays face * units. */
	private Reply buy(Request req, Account a, TradeFunctions.Moment m) {
		Product p = PRODUCTS.get(req.param("stkcode", "").trim());
		if (p == null)
			return error("无此理财产品");
		String bad = holder(req, a, p.market), q = req.param("orderqty", "").trim();
		if (bad != null)
			return error(bad);
		long qty = q.matches("\\d{1,9}") ? Long.parseLong(q) : 0;
		if (qty <= 0)
			return error("委托数量无效");
		if (qty < p.min)
			return error("买入数量不能低于" + p.min + "份");
		long principal = qty * p.face;
		Account.Money money = a.money(RMB);
		if (principal > money.available)
			return error("可用资金不足");
		money.balance -= principal;
		money.available -= principal;
		a.log(m.at, RMB, "理财买入", -principal, p.code + " " + p.name + " " + qty);
		Account.JtlPosition pos = position(p, qty, m.today());
		a.jtl.add(pos);
		Account.FundOrder o = order(a, trade.nextOrder(), m.at, 56, pos);
		return placed(o, "买入已成交，成交编号" + pos.matchcode());
	}

	/**
	 * 500/58: matchcode (a held position), stkcode, market, secuid, orderqty (all its units), matchdate (when
	 * given). Pays back the principal and the interest at the early-termination yield for the days held.
	 */
	private Reply terminate(Request req, Account a, TradeFunctions.Moment m) {
		String code = req.param("matchcode", "").trim();
		Account.JtlPosition p = null;
		for (Account.JtlPosition x : a.jtl)
			if (x.matchcode().equals(code))
				p = x;
		if (p == null)
			return error("无此理财持仓");
		String c = req.param("stkcode", "").trim(), date = req.param("matchdate", "").trim();
		if (!c.isEmpty() && !c.equals(p.code()) || !date.isEmpty() && !date.equals(p.date().format(YMD)))
			return error("产品代码或成交日期与持仓不符");
		String bad = holder(req, a, p.market());
		if (bad != null)
			return error(bad);
		if (!req.param("orderqty", "").trim().equals(Long.toString(p.qty())))
			return error("提前终止数量必须等于持有份数" + p.qty());
		long pay = p.principal() + interest(p.principal(), p.early(), ChronoUnit.DAYS.between(p.date(), m.today()));
		Account.Money money = a.money(RMB);
		money.balance += pay;
		money.available += pay;
		a.log(m.at, RMB, "理财提前终止", pay, p.code() + " " + p.name() + " " + p.qty());
		a.jtl.remove(p);
		Account.FundOrder o = order(a, trade.nextOrder(), m.at, 58, p);
		o.confAmount = pay;
		return placed(o, "提前终止已成交，兑付金额" + TradeFunctions.yuan(pay));
	}

	private static Account.JtlPosition position(Product p, long qty, LocalDate date) {
		return new Account.JtlPosition(Integer.toString(MATCH.incrementAndGet()), date, p.code, p.name, p.market, qty,
				qty * p.face, p.due, p.early, p.days);
	}

	/** A done JTL order of position p (amount the principal), in the account's orders. */
	private static Account.FundOrder order(Account a, int sno, LocalDateTime at, int type, Account.JtlPosition p) {
		Account.FundOrder o = new Account.FundOrder(sno, at, type, p.code(), p.name(), a.holders.get(p.market()),
				p.principal(), p.qty());
		o.market = p.market();
		o.status = Account.FundOrder.CONFIRMED;
		a.fundOrders.add(o);
		return o;
	}

	/** Pays back the positions whose term has ended: principal and the interest at the yield at maturity. */
	static void settle(Account a, LocalDateTime at) {
		for (Iterator<Account.JtlPosition> i = a.jtl.iterator(); i.hasNext();) {
			Account.JtlPosition p = i.next();
			if (p.end().isAfter(at.toLocalDate()))
				continue;
			long pay = p.principal() + interest(p.principal(), p.due(), p.days());
			Account.Money money = a.money(RMB);
			money.balance += pay;
			money.available += pay;
			a.log(at, RMB, "理财到期兑付", pay, p.code() + " " + p.name() + " " + p.qty());
			i.remove();
		}
	}

	/** jtl row of customers.tsv: custid, product code, units (at least the minimum), trading days ago (within the term). */
	static void seed(Account a, String[] r, LocalDate today) {
		Product p = PRODUCTS.get(r[2].trim());
		long qty = Long.parseLong(r[3].trim());
		LocalDate d = today;
		for (int i = Integer.parseInt(r[4].trim()); i > 0; i--)
			d = QuoteModel.tradingOnOrBefore(d.minusDays(1));
		if (p == null || !a.holders.containsKey(p.market) || qty < p.min || !d.isBefore(today) || !d.plusDays(p.days).isAfter(today))
			throw new IllegalStateException("a product of jtl.tsv in a market of the holder rows before, units >= its minimum, "
					+ "1 or more trading days ago, not yet at its term");
		a.jtl.add(position(p, qty, d));
	}
}
