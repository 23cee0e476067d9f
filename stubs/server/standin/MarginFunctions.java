// Stand-in for the broker's margin trading server: the 融资融券 functions on the customer's credit account
// (CreditAccount, from the customers.tsv rows credit, credithold, collateral, finance and short). 500/4 and
// 500/6 with creditflag (0 担保品买卖, 1 融资买入, 2 买券还券, 3 融券卖出, 4 现券还券, 5 担保品转入, 6 担保品转出,
// 7 卖券还款; without creditflag they stay TradeFunctions'), 500/75 (without payoffasset the amounts owed,
// with it a cash repayment), 500/70 (credit assets), 500/71 (credit limits), 500/72 (open contracts,
// creditflag 1 financing / 3 short), 500/73 (collateral transfer list, busiflag 0 in / 1 out), 500/74
// (credit holdings) and 500/76 (marginable securities, by code). Marginable securities are the A shares of
// the quote universe; A shares, funds and bonds of the A markets count as collateral. Credit orders are
// done at once in full: a limit order at its price when the current price reaches it (else refused), a
// market order at the current price. The available margin (保证金可用余额) is cash + own collateral at its
// collateral rate + the gain of each contract at the collateral rate (a loss in full) - financing principal
// x the financing margin ratio - short market value x the short margin ratio - interest and fees; the
// maintenance ratio (维持担保比例) is assets / debts. Prices are QuoteModel's current prices.
package standin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

final class MarginFunctions {
	private static final DateTimeFormatter YMD = DateTimeFormatter.BASIC_ISO_DATE;
	private static final int S = RecordSet.STRING, U = RecordSet.UNICODE;
	static final String NONE = "您尚未开通融资融券信用账户", BAD_FLAG = "信用交易类别无效";
	/** Yearly financing interest and short fee in basis points. */
	static final int FIN_RATE = 835, SHORT_RATE = 1035;
	/** The maintenance ratio (%) a collateral transfer out must leave. */
	static final int KEEP_OUT = 300;
	private static final String[] NUMS = { "可买数量", "可融资买入数量", "可买券还券数量", "可融券卖出数量", "可还券数量", "可转入数量",
			"可转出数量", "可卖数量" };

	/** A marginable or collateral security: collateral rate, financing and short margin ratios (%). */
	record Terms(int rate, int finRatio, int shortRatio, boolean marginable) {
	}

	/** The terms of a security; null when it is no collateral (not of 深A/沪A, or not an A share, fund or bond). */
	static Terms terms(QuoteModel.Security s) {
		String m = s == null ? "" : TradeFunctions.market(s);
		if (!m.equals("0") && !m.equals("1"))
			return null;
		return switch (s.cls()) {
		case "A" -> s.code().startsWith("002") || s.code().startsWith("300") ? new Terms(65, 100, 100, true)
				: new Terms(70, 100, 80, true);
		case "fund" -> new Terms(80, 0, 0, false);
		case "bond" -> new Terms(90, 0, 0, false);
		default -> null;
		};
	}

	/** A margin function, called with the account and its credit account, brought up to date. */
	interface Op {
		Reply apply(Request req, Account a, CreditAccount c, TradeFunctions.Moment m) throws Exception;
	}

	private final TradeFunctions trade;
	private final QuoteModel universe = new QuoteModel();
	private final AtomicInteger serial = new AtomicInteger(700000);

	private MarginFunctions(TradeFunctions trade) {
		this.trade = trade;
	}

	/** Registers the margin functions; 500/4 and 500/6 go on to the earlier handlers without creditflag. */
	static void register(StandInServer server, TradeFunctions trade) {
		MarginFunctions f = new MarginFunctions(trade);
		Handler stock = server.handler(500, 4), order = server.handler(500, 6);
		Handler lookup = f.on(f::lookup), credit = f.on(f::order);
		server.register(500, 4, req -> req.param("creditflag") == null ? stock.handle(req) : lookup.handle(req));
		server.register(500, 6, req -> req.param("creditflag") == null ? order.handle(req) : credit.handle(req));
		server.register(500, 70, f.on(f::assets));
		server.register(500, 71, f.on(f::limits));
		server.register(500, 72, f.on(f::contracts));
		server.register(500, 73, f.on(f::transfers));
		server.register(500, 74, f.on(f::holdings));
		server.register(500, 75, f.on(f::repay));
		server.register(500, 76, f.on(f::securities));
	}

	/** Wraps op: the customer's credit account (else NONE), fundid= the account's or the credit one, rolled over. */
	private Handler on(Op op) {
		return trade.handler((req, a, m) -> {
			CreditAccount c = a.credit;
			if (c == null)
				return error(NONE);
			String f = req.param("fundid", "").trim();
			if (!f.isEmpty() && !f.equals(a.fundid) && !f.equals(c.fundid))
				return error("资金账号不存在");
			c.rollOver(m.today());
			return op.apply(req, a, c, m);
		});
	}

	private static Reply error(String text) {
		return Reply.ok(RecordSet.error(text));
	}

	private static String yuan(long cents) {
		return TradeFunctions.yuan(cents);
	}

	/** Hundredths as a plain number ("8.35"). */
	private static String pct(long hundredths) {
		return BigDecimal.valueOf(hundredths, 2).toPlainString();
	}

	/** creditflag= 0..7, else -1. */
	private static int flag(Request req) {
		String f = req.param("creditflag", "").trim();
		return f.matches("[0-7]") ? f.charAt(0) - '0' : -1;
	}

	private static String noHolder(String market) {
		return "您没有" + Account.MARKETS[Integer.parseInt(market)] + "信用股东账户";
	}

	private long last(String market, String code, TradeFunctions.Moment m) {
		return m.quote(trade.security(code, market)).last();
	}

	// ---- valuation --------------------------------------------------------------------------------

	/** The credit account at the current prices. */
	private final class Value {
		final long cash, proceeds;
		long stock, finDebt, finInterest, shortValue, shortFee, avail;

		Value(CreditAccount c, TradeFunctions.Moment m) {
			LocalDate today = m.today();
			cash = c.cash;
			proceeds = c.shortUsed();
			long a = cash;
			for (Account.Position p : c.positions.values()) {
				long last = last(p.market, p.code, m);
				stock += last * p.balance;
				a += c.own(p) * last * terms(trade.security(p.code, p.market)).rate / 100;
			}
			for (CreditAccount.Contract k : c.contracts) {
				Terms t = terms(trade.security(k.code, k.market));
				long mv = k.qty * last(k.market, k.code, m), gain = k.finance ? mv - k.amount : k.proceeds() - mv;
				a += gain > 0 ? gain * t.rate / 100 : gain;
				if (k.finance) {
					a -= k.amount * t.finRatio / 100;
					finDebt += k.amount;
					finInterest += k.interest(today);
				} else {
					a -= mv * t.shortRatio / 100;
					shortValue += mv;
					shortFee += k.interest(today);
				}
			}
			avail = a - finInterest - shortFee;
		}

		long assets() {
			return cash + proceeds + stock;
		}

		long debt() {
			return finDebt + finInterest + shortValue + shortFee;
		}

		/** 维持担保比例 as text in %; "" without debt. */
		String ratio() {
			return debt() == 0 ? "" : BigDecimal.valueOf(assets() * 100).divide(BigDecimal.valueOf(debt()), 2, RoundingMode.DOWN)
					.toPlainString();
		}

		/** Own collateral shares at price that may go out and leave the ratio at KEEP_OUT at least. */
		long outMax(long own, long price) {
			if (debt() == 0)
				return own;
			return Math.max(0, Math.min(own, (assets() * 100 - KEEP_OUT * debt()) / (100 * price)));
		}
	}

	// ---- quantities -------------------------------------------------------------------------------

	/** Why flag (buy: the direction of 担保品买卖) is refused for s; null when allowed. */
	private static String refusal(int flag, QuoteModel.Security s, boolean buy) {
		Terms t = terms(s);
		if (flag == 1 && (t == null || !t.marginable))
			return "该证券不是融资标的证券";
		if (flag == 3 && (t == null || !t.marginable))
			return "该证券不是融券标的证券";
		if ((flag == 0 && buy || flag == 5) && t == null)
			return "该证券不是可充抵保证金证券";
		return null;
	}

	/** The net money a 买券还券 of qty shares at price takes: cost less the proceeds released, oldest contract first. */
	private static long netCost(CreditAccount c, String market, String code, long qty, long price) {
		long net = 0;
		for (CreditAccount.Contract k : c.contracts) {
			if (k.finance || !k.market.equals(market) || !k.code.equals(code) || qty == 0)
				continue;
			long r = Math.min(k.qty, qty);
			net += r * (price - k.openPrice);
			qty -= r;
		}
		return net;
	}

	/** The most shares of flag at price (buy: the direction of 担保品买卖). */
	private long max(Account a, CreditAccount c, Value v, int flag, boolean buy, QuoteModel.Security s, long price) {
		String market = TradeFunctions.market(s), code = s.code();
		Terms t = terms(s);
		Account.Position p = c.position(market, code);
		switch (flag) {
		case 0:
			return buy ? c.cash / price / 100 * 100 : c.ownAvailable(market, code);
		case 1:
			return Math.max(0, Math.min(c.finLimit - c.finUsed(), v.avail * 100 / t.finRatio)) / price / 100 * 100;
		case 3:
			return Math.max(0, Math.min(c.shortLimit - c.shortUsed(), v.avail * 100 / t.shortRatio)) / price / 100 * 100;
		case 2: {
			long owed = c.owed(market, code), n = 0, money = c.cash;
			for (CreditAccount.Contract k : c.contracts) {
				if (k.finance || !k.market.equals(market) || !k.code.equals(code))
					continue;
				long per = price - k.openPrice, r = per <= 0 ? k.qty : Math.min(k.qty, money / per);
				money -= r * Math.max(0, per);
				money += r * Math.max(0, -per);
				n += r;
				if (r < k.qty)
					break;
			}
			return n == owed ? n : n / 100 * 100;
		}
		case 4:
			return Math.min(c.ownAvailable(market, code), c.owed(market, code));
		case 5:
			return a.stkavl(market, code);
		case 6:
			return v.outMax(c.ownAvailable(market, code), price);
		default:
			return p == null ? 0 : p.available;
		}
	}

	// ---- 500/4 and 500/6 --------------------------------------------------------------------------

	/**
	 * 500/4 with creditflag (and bsflag B/S for 担保品买卖, default buy): stkname, num (the most shares of the
	 * credit operation at the current price), price, market.
	 */
	private Reply lookup(Request req, Account a, CreditAccount c, TradeFunctions.Moment m) {
		int flag = flag(req);
		if (flag < 0)
			return error(BAD_FLAG);
		QuoteModel.Security s = trade.security(req.param("stkcode"), null);
		if (s == null)
			return error("无此证券代码");
		String market = TradeFunctions.market(s);
		if (!c.holders.containsKey(market))
			return error(noHolder(market));
		boolean buy = !req.param("bsflag", "").trim().endsWith("S");
		String why = refusal(flag, s, buy);
		if (why != null)
			return error(why);
		long price = m.quote(s).last();
		long num = max(a, c, new Value(c, m), flag, buy, s, price);
		return Reply.ok(new RecordSet("margin.stock").column(U, "stkname", "证券名称").column(S, "num", NUMS[flag])
				.column(S, "price", "当前价格").column(S, "market", "市场代码").row(s.name(), Long.toString(num), yuan(price), market));
	}

	/**
	 * 500/6 with creditflag: trdpwd, fundid, market, secuid (the customer's or the credit shareholder account
	 * of the code's market), stkcode, qty; for the trades (0, 1, 2, 3, 7) price and bsflag ("0" limit,
	 * "1".."5" market, the side letter B/S needed for 担保品买卖 only; without bsflag a price means a limit
	 * order). Done at once; reply: ordersno.
	 */
	private Reply order(Request req, Account a, CreditAccount c, TradeFunctions.Moment m) {
		if (!a.password.equals(req.param("trdpwd", "")))
			return error("交易密码错误");
		int flag = flag(req);
		if (flag < 0)
			return error(BAD_FLAG);
		QuoteModel.Security s = trade.security(req.param("stkcode"), null);
		if (s == null)
			return error("无此证券代码");
		String market = req.param("market", "").trim(), secuid = req.param("secuid", "").trim(), code = s.code();
		if (secuid.isEmpty() || !a.holders.containsValue(secuid) && !c.holders.containsValue(secuid))
			return error("股东账户不存在");
		if (!market.equals(TradeFunctions.market(s)) || !secuid.equals(a.holders.get(market)) && !secuid.equals(c.holders.get(market)))
			return error("股东账户与证券市场不符");
		if (!c.holders.containsKey(market))
			return error(noHolder(market));
		boolean trades = flag != 4 && flag != 5 && flag != 6;
		String b = req.param("bsflag", "").trim();
		if (trades && !(flag == 0 ? b.matches("[0-5][BS]") : b.matches("([0-5][BS]?)?")))
			return error("委托类别无效");
		boolean buy = flag == 0 ? b.endsWith("B") : flag == 1 || flag == 2;
		String q = req.param("qty", "").trim();
		long qty = q.matches("\\d{1,9}") ? Long.parseLong(q) : 0;
		if (qty <= 0)
			return error("委托数量无效");
		String why = refusal(flag, s, buy);
		if (why != null)
			return error(why);
		if (!trades)
			return transfer(a, c, m, flag, s, market, qty);
		boolean limit = b.isEmpty() ? !req.param("price", "").isBlank() : b.startsWith("0");
		if (flag == 3 && !limit)
			return error("融券卖出只能限价委托");
		QuoteModel.Quote quote = m.quote(s);
		long last = quote.last(), price = last;
		if (limit) {
			price = TradeFunctions.cents(req.param("price", ""));
			if (price <= 0)
				return error("委托价格无效");
			long prev = quote.prev();
			if (price < (prev * 9 + 5) / 10 || price > (prev * 11 + 5) / 10)
				return error("委托价格超出涨跌停限制");
			if (buy ? price < last : price > last)
				return error(buy ? "买入价格低于最新价，无法成交" : "卖出价格高于最新价，无法成交");
		}
		Value v = new Value(c, m);
		Terms t = terms(s);
		long amount = price * qty, owed = c.owed(market, code);
		Account.Position p = c.position(market, code);
		switch (flag) {
		case 0 -> {
			if (buy && qty % 100 != 0)
				return error("买入数量必须为100股的整数倍");
			if (buy && amount > c.cash)
				return error("可用资金不足");
			if (!buy && qty > c.ownAvailable(market, code))
				return error("可用股份不足");
		}
		case 1 -> {
			if (qty % 100 != 0)
				return error("买入数量必须为100股的整数倍");
			if (amount > c.finLimit - c.finUsed())
				return error("可用融资额度不足");
			if (amount * t.finRatio / 100 > v.avail)
				return error("保证金可用余额不足");
		}
		case 3 -> {
			if (qty % 100 != 0)
				return error("融券卖出数量必须为100股的整数倍");
			if (amount > c.shortLimit - c.shortUsed())
				return error("可用融券额度不足");
			if (amount * t.shortRatio / 100 > v.avail)
				return error("保证金可用余额不足");
		}
		case 2 -> {
			if (owed == 0)
				return error("没有该证券的融券负债");
			if (qty > owed)
				return error("还券数量超过融券负债数量");
			if (qty % 100 != 0 && qty != owed)
				return error("买券还券数量必须为100股的整数倍或等于应还数量");
			if (netCost(c, market, code, qty, price) > c.cash)
				return error("可用资金不足");
		}
		default -> {
			if (c.finUsed() + c.interest(m.today(), true) == 0)
				return error("没有需要偿还的融资负债");
			if (p == null || qty > p.available)
				return error("可用股份不足");
		}
		}
		int sno = trade.nextOrder();
		LocalDate today = m.today();
		switch (flag) {
		case 0 -> {
			if (buy) {
				c.cash -= amount;
				c.add(market, code, s.name(), qty, amount, false);
			} else {
				c.take(market, code, qty);
				c.cash += amount;
			}
		}
		case 1 -> {
			c.contracts.add(new CreditAccount.Contract(sno, true, today, market, code, s.name(), qty, price, FIN_RATE));
			c.add(market, code, s.name(), qty, amount, false);
		}
		case 3 -> c.contracts.add(new CreditAccount.Contract(sno, false, today, market, code, s.name(), qty, price, SHORT_RATE));
		case 2 -> c.cash += giveBack(c, market, code, qty, today) - amount;
		default -> {
			long left = qty;
			for (CreditAccount.Contract k : c.contracts)
				if (k.finance && k.market.equals(market) && k.code.equals(code) && left > 0) {
					long r = Math.min(k.qty, left);
					k.qty -= r;
					left -= r;
				}
			c.take(market, code, qty);
			c.cash += c.repay(amount, today, false, p);
		}
		}
		return ordered(sno);
	}

	/** 现券还券 (4), 担保品转入 (5) and 担保品转出 (6) of qty shares: no price, no bsflag. */
	private Reply transfer(Account a, CreditAccount c, TradeFunctions.Moment m, int flag, QuoteModel.Security s, String market,
			long qty) {
		String code = s.code();
		if (flag == 4) {
			long owed = c.owed(market, code);
			if (owed == 0)
				return error("没有该证券的融券负债");
			if (qty > owed)
				return error("还券数量超过融券负债数量");
			if (qty > c.ownAvailable(market, code))
				return error("可用股份不足");
			c.take(market, code, qty);
			c.cash += giveBack(c, market, code, qty, m.today());
		} else if (flag == 5) {
			if (qty > a.stkavl(market, code))
				return error("可用股份不足");
			Account.Position p = a.position(market, code);
			long cost = Math.round((double) p.cost * qty / p.balance);
			p.cost -= cost;
			p.balance -= qty;
			p.available -= qty;
			if (p.balance == 0)
				a.positions.remove(market + code);
			c.add(market, code, s.name(), qty, cost, true);
		} else {
			if (qty > c.ownAvailable(market, code))
				return error("可用股份不足");
			if (qty > new Value(c, m).outMax(qty, m.quote(s).last()))
				return error("转出后维持担保比例将低于" + KEEP_OUT + "%");
			long cost = c.take(market, code, qty);
			Account.Position p = a.positions.computeIfAbsent(market + code, k -> new Account.Position(market, code, s.name()));
			p.balance += qty;
			p.available += qty;
			p.cost += cost;
		}
		return ordered(trade.nextOrder());
	}

	/** Returns qty shares to the short contracts of a stock, oldest first; the proceeds they release. */
	private static long giveBack(CreditAccount c, String market, String code, long qty, LocalDate today) {
		long released = 0;
		for (CreditAccount.Contract k : c.contracts) {
			if (k.finance || !k.market.equals(market) || !k.code.equals(code) || qty == 0)
				continue;
			k.accrue(today);
			long r = Math.min(k.qty, qty);
			released += r * k.openPrice;
			k.qty -= r;
			qty -= r;
		}
		c.close();
		return released;
	}

	private static Reply ordered(int sno) {
		return Reply.ok(new RecordSet("margin.order").column(S, "ordersno", "合同号").row(Integer.toString(sno)));
	}

	// ---- 500/75 -----------------------------------------------------------------------------------

	/**
	 * 500/75: moneytype (0; empty or "null" taken as 0), creditid (not used). Without payoffasset one row of
	 * the amounts (repay: what cash can repay, financing principal and interest and short fees; mayrepay: the
	 * part the cash covers); with payoffasset (yuan) a cash repayment, oldest contract first, interest before
	 * principal. Reply: serialno.
	 */
	private Reply repay(Request req, Account a, CreditAccount c, TradeFunctions.Moment m) {
		String cur = req.param("moneytype", "").trim();
		if (!cur.isEmpty() && !cur.equals("0") && !cur.equals("null"))
			return error("信用账户只支持人民币");
		LocalDate today = m.today();
		long owed = c.cashDebt(today);
		String pay = req.param("payoffasset");
		if (pay == null)
			return Reply.ok(new RecordSet("margin.repay").column(S, "repay", "应还负债合计").column(S, "mayrepay", "最多可还金额")
					.column(S, "findebt", "融资负债本金").column(S, "fininterest", "融资利息").column(S, "shortfee", "融券费用")
					.column(S, "fundavl", "可用资金").column(U, "~moneytype", "币种")
					.row(yuan(owed), yuan(Math.min(owed, c.cash)), yuan(c.finUsed()), yuan(c.interest(today, true)),
							yuan(c.interest(today, false)), yuan(c.cash), Account.CURRENCIES[0]));
		long x = TradeFunctions.cents(pay);
		if (x <= 0)
			return error("还款金额无效");
		if (owed == 0)
			return error("没有需要偿还的负债");
		if (x > owed)
			return error("还款金额超过应还负债" + yuan(owed) + "元");
		if (x > c.cash)
			return error("可用资金不足");
		c.cash -= x - c.repay(x, today, true, null);
		return Reply.ok(new RecordSet("margin.payoff").column(S, "serialno", "流水号").column(S, "payoff", "还款金额")
				.column(S, "repay", "尚欠负债").row(Integer.toString(serial.incrementAndGet()), yuan(x), yuan(c.cashDebt(today))));
	}

	// ---- tables -----------------------------------------------------------------------------------

	/**
	 * 500/70: one row: 净资产 (column 0), 总资产, 可用资金, 证券市值, 总负债 (1-4), then the credit information:
	 * maintenance ratio, available margin, limits, debts, rates, the credit fund account.
	 */
	private Reply assets(Request req, Account a, CreditAccount c, TradeFunctions.Moment m) {
		Value v = new Value(c, m);
		long finUsed = c.finUsed(), shortUsed = c.shortUsed();
		return Reply.ok(new RecordSet("margin.assets").column(S, "netasset", "净资产").column(S, "totalasset", "总资产")
				.column(S, "fundavl", "可用资金").column(S, "stkmktval", "证券市值").column(S, "totaldebt", "总负债")
				.column(S, "keepratio", "维持担保比例(%)").column(S, "marginavl", "保证金可用余额")
				.column(S, "fincredit", "融资额度").column(S, "finused", "已用融资额度").column(S, "finavl", "可用融资额度")
				.column(S, "shortcredit", "融券额度").column(S, "shortused", "已用融券额度").column(S, "shortavl", "可用融券额度")
				.column(S, "findebt", "融资负债").column(S, "fininterest", "融资利息").column(S, "shortdebt", "融券负债市值")
				.column(S, "shortfee", "融券费用").column(S, "shortproceeds", "融券卖出资金").column(S, "finrate", "融资年利率(%)")
				.column(S, "shortrate", "融券年费率(%)").column(S, "fundid", "信用资金账号").column(U, "~moneytype", "币种")
				.row(yuan(v.assets() - v.debt()), yuan(v.assets()), yuan(v.cash), yuan(v.stock), yuan(v.debt()), v.ratio(),
						yuan(v.avail), yuan(c.finLimit), yuan(finUsed), yuan(c.finLimit - finUsed), yuan(c.shortLimit),
						yuan(shortUsed), yuan(c.shortLimit - shortUsed), yuan(v.finDebt), yuan(v.finInterest), yuan(v.shortValue),
						yuan(v.shortFee), yuan(v.proceeds), pct(FIN_RATE), pct(SHORT_RATE), c.fundid, Account.CURRENCIES[0]));
	}

	/** 500/71: the financing and the short limit: total, used, available, yearly rate. */
	private Reply limits(Request req, Account a, CreditAccount c, TradeFunctions.Moment m) {
		List<Object[]> rows = new ArrayList<>();
		rows.add(new Object[] { "融资额度", yuan(c.finLimit), yuan(c.finUsed()), yuan(c.finLimit - c.finUsed()), pct(FIN_RATE),
				Account.CURRENCIES[0], c.fundid, "1" });
		rows.add(new Object[] { "融券额度", yuan(c.shortLimit), yuan(c.shortUsed()), yuan(c.shortLimit - c.shortUsed()),
				pct(SHORT_RATE), Account.CURRENCIES[0], c.fundid, "2" });
		return TradeFunctions.page(req, new RecordSet("margin.limits").column(U, "~credittype", "额度类型")
				.column(S, "creditlimit", "授信额度").column(S, "usedlimit", "已用额度").column(S, "avllimit", "可用额度")
				.column(S, "rate", "年利率(%)").column(U, "~moneytype", "币种").column(S, "fundid", "信用资金账号")
				.column(S, "poststr", "定位串", true), rows);
	}

	/**
	 * 500/72: the open contracts, creditflag 1 financing, 3 short, empty all; visible column 6 is the code.
	 * debtqty: financed shares held / shares owed; debtamt: principal owed / market value of the shares owed.
	 */
	private Reply contracts(Request req, Account a, CreditAccount c, TradeFunctions.Moment m) {
		String f = req.param("creditflag", "").trim();
		if (!f.matches("[13]?"))
			return error(BAD_FLAG);
		List<Object[]> rows = new ArrayList<>();
		for (CreditAccount.Contract k : c.contracts) {
			if (f.equals("1") && !k.finance || f.equals("3") && k.finance)
				continue;
			long debt = k.finance ? k.amount : k.qty * last(k.market, k.code, m);
			rows.add(new Object[] { Integer.toString(k.sno), k.finance ? "融资" : "融券", k.date.format(YMD), Long.toString(k.openQty),
					yuan(k.openQty * k.openPrice), Long.toString(k.qty), k.code, k.name, yuan(debt), yuan(k.interest(m.today())),
					pct(k.rate), k.end().format(YMD), k.market, c.holders.get(k.market),
					k.date.format(YMD) + String.format("%09d", k.sno) });
		}
		return TradeFunctions.page(req, new RecordSet("margin.contracts").column(S, "contractno", "合约编号")
				.column(U, "~credittype", "合约类型").column(S, "opendate", "开仓日期").column(S, "openqty", "开仓数量")
				.column(S, "openamt", "开仓金额").column(S, "debtqty", "未还数量").column(S, "stkcode", "证券代码")
				.column(U, "stkname", "证券名称").column(S, "debtamt", "未还金额").column(S, "interest", "利息费用")
				.column(S, "rate", "年利率(%)").column(S, "enddate", "到期日期").column(S, "market", "市场代码")
				.column(S, "secuid", "信用股东代码").column(S, "poststr", "定位串", true), rows);
	}

	/**
	 * 500/73: busiflag 0: the customer's holdings that may go in as collateral (available shares); 1: the own
	 * collateral (not financed shares) that may go out (as far as the maintenance ratio allows). Visible columns 0 code, 1 name,
	 * 3 transferable shares, 10 the customer's shareholder account of the market (the login's).
	 */
	private Reply transfers(Request req, Account a, CreditAccount c, TradeFunctions.Moment m) {
		String busi = req.param("busiflag", "").trim();
		if (!busi.matches("[01]"))
			return error("划转方向无效");
		boolean in = busi.equals("0");
		Value v = in ? null : new Value(c, m);
		List<Object[]> rows = new ArrayList<>();
		for (Account.Position p : (in ? a.positions : c.positions).values()) {
			QuoteModel.Security s = trade.security(p.code, p.market);
			Terms t = terms(s);
			if (t == null || !c.holders.containsKey(p.market) || !a.holders.containsKey(p.market) || !in && c.own(p) == 0)
				continue;
			long last = m.quote(s).last(), mv = last * p.balance;
			long n = in ? p.available : v.outMax(c.ownAvailable(p.market, p.code), last);
			rows.add(new Object[] { p.code, p.name, Long.toString(p.balance), Long.toString(n), yuan(last), yuan(mv), pct(t.rate * 100L),
					yuan(mv * t.rate / 100), in ? "转入" : "转出", p.market, a.holders.get(p.market), c.holders.get(p.market),
					p.market + p.code });
		}
		return TradeFunctions.page(req, new RecordSet("margin.transfers").column(S, "stkcode", "证券代码")
				.column(U, "stkname", "证券名称").column(S, "stkbal", "股份余额").column(S, "stkavl", "可划转数量")
				.column(S, "lastprice", "最新价").column(S, "mktval", "市值").column(S, "assurerate", "折算率(%)")
				.column(S, "assureval", "折算市值").column(U, "~busiflag", "划转方向").column(S, "market", "市场代码")
				.column(S, "secuid", "股东代码").column(S, "creditsecuid", "信用股东代码").column(S, "poststr", "定位串", true), rows);
	}

	/** 500/74: the credit holdings (column 0 the code): balance, available, cost, value, financed shares, collateral rate. */
	private Reply holdings(Request req, Account a, CreditAccount c, TradeFunctions.Moment m) {
		List<Object[]> rows = new ArrayList<>();
		for (Account.Position p : c.positions.values()) {
			QuoteModel.Security s = trade.security(p.code, p.market);
			long last = m.quote(s).last(), value = last * p.balance;
			String cost = BigDecimal.valueOf(p.cost).divide(BigDecimal.valueOf(p.balance * 100), 3, RoundingMode.HALF_UP)
					.toPlainString();
			rows.add(new Object[] { p.code, p.name, Long.toString(p.balance), Long.toString(p.available), cost, yuan(last), yuan(value),
					yuan(value - p.cost), Long.toString(c.financed(p.market, p.code)), pct(terms(s).rate * 100L), p.market,
					c.holders.get(p.market), p.market + p.code });
		}
		return TradeFunctions.page(req, new RecordSet("margin.holdings").column(S, "stkcode", "证券代码")
				.column(U, "stkname", "证券名称").column(S, "stkbal", "股份余额").column(S, "stkavl", "可用股份")
				.column(S, "costprice", "成本价").column(S, "lastprice", "最新价").column(S, "mktval", "市值")
				.column(S, "income", "浮动盈亏").column(S, "finqty", "融资持仓").column(S, "assurerate", "折算率(%)")
				.column(S, "market", "市场代码").column(S, "secuid", "信用股东代码").column(S, "poststr", "定位串", true), rows);
	}

	/** 500/76: the marginable securities whose code starts with stkcode= (all when empty), with their terms. */
	private Reply securities(Request req, Account a, CreditAccount c, TradeFunctions.Moment m) {
		String code = req.param("stkcode", "").trim();
		List<Object[]> rows = new ArrayList<>();
		for (QuoteModel.Security s : universe.securities) {
			Terms t = terms(s);
			if (t == null || !t.marginable || !s.code().startsWith(code))
				continue;
			String market = TradeFunctions.market(s);
			rows.add(new Object[] { s.code(), s.name(), Account.MARKETS[Integer.parseInt(market)], pct(t.finRatio * 100L),
					pct(t.shortRatio * 100L), pct(t.rate * 100L), "正常", "正常", yuan(m.quote(s).last()), market, s.code() });
		}
		return TradeFunctions.page(req, new RecordSet("margin.securities").column(S, "stkcode", "证券代码")
				.column(U, "stkname", "证券名称").column(U, "~market", "市场").column(S, "finratio", "融资保证金比例(%)")
				.column(S, "shortratio", "融券保证金比例(%)").column(S, "assurerate", "折算率(%)").column(U, "~finstatus", "融资状态")
				.column(U, "~shortstatus", "融券状态").column(S, "lastprice", "最新价").column(S, "market", "市场代码")
				.column(S, "poststr", "定位串", true), rows);
	}

	// ---- seed rows of customers.tsv ---------------------------------------------------------------

	/**
	 * credit: custid, credit fundid (centre + 8 digits), financing limit, short limit, cash; credithold:
	 * custid, trade market 0/1, credit secuid; collateral: custid, market, code, shares, cost price;
	 * finance and short: custid, trading days ago, market, code (an A share), shares, price (a contract;
	 * financed shares are held). The credit row first, a credithold row before the rows of its market.
	 */
	static void seed(TradeFunctions trade, Account a, String[] r, LocalDate today, AtomicInteger osno) {
		String kind = r[0].trim();
		CreditAccount c = a.credit;
		if (kind.equals("credit")) {
			need(r, 6);
			String f = r[2].trim();
			long fin = TradeFunctions.cents(r[3]), sh = TradeFunctions.cents(r[4]), cash = TradeFunctions.cents(r[5]);
			if (c != null || !f.matches(a.centre + "\\d{8}") || f.equals(a.fundid) || fin < 0 || sh < 0 || cash < 0)
				throw new IllegalStateException("once; credit fundid centre + 8 digits, not the fund account; limits and cash >= 0");
			a.credit = new CreditAccount(f, fin, sh, cash);
			return;
		}
		if (c == null)
			throw new IllegalStateException("the credit row first");
		if (kind.equals("credithold")) {
			need(r, 4);
			String market = r[2].trim(), secuid = r[3].trim();
			if (!market.matches("[01]") || secuid.isEmpty() || a.holders.containsValue(secuid) || c.holders.put(market, secuid) != null)
				throw new IllegalStateException("market 0/1 once, a new secuid");
			return;
		}
		boolean contract = !kind.equals("collateral");
		need(r, contract ? 7 : 6);
		int i = contract ? 3 : 2;
		String market = r[i].trim();
		QuoteModel.Security s = trade.security(r[i + 1], market.matches("[0-3]") ? market : "9");
		Terms t = terms(s);
		long qty = Long.parseLong(r[i + 2].trim()), price = TradeFunctions.cents(r[i + 3]);
		if (t == null || contract && !t.marginable || !c.holders.containsKey(market) || qty <= 0 || price <= 0)
			throw new IllegalStateException("a " + (contract ? "marginable" : "collateral")
					+ " security of a market with a credithold row, shares > 0, price > 0");
		if (!contract) {
			c.add(market, s.code(), s.name(), qty, qty * price, true);
			return;
		}
		LocalDate d = today;
		for (int n = Integer.parseInt(r[2].trim()); n > 0; n--)
			d = QuoteModel.tradingOnOrBefore(d.minusDays(1));
		if (!d.isBefore(today))
			throw new IllegalStateException("days ago >= 1");
		boolean finance = kind.equals("finance");
		if (!finance && !kind.equals("short"))
			throw new IllegalStateException("unknown kind");
		c.contracts.add(new CreditAccount.Contract(osno.incrementAndGet(), finance, d, market, s.code(), s.name(), qty, price,
				finance ? FIN_RATE : SHORT_RATE));
		c.contracts.sort(Comparator.comparing(k -> k.date));
		if (finance)
			c.add(market, s.code(), s.name(), qty, qty * price, true);
	}

	private static void need(String[] r, int columns) {
		if (r.length != columns)
			throw new IllegalStateException(columns + " columns expected");
	}
}
