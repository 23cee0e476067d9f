// Stand-in for the broker's trade server: one customer's account in memory. Customer data and
// shareholder accounts (secuid per trade market), money per currency (balance and available; frozen is
// the difference), positions per market+code (balance, available, total cost), orders, deals and a money
// log, with the moves of order entry, fills, cancels and the roll-over to a new day (open orders expire,
// today's bought shares become available: T+1). Also the customer's banks and transfer log, new-issue
// subscriptions (paid for on the next day) and warrant exercises (settled on the next day). For the fund
// screens: customer data, fund (TA) accounts, fund holdings, fund and JTL orders and JTL positions (their
// moves are FundFunctions' and JtlFunctions'). The customer's credit (融资融券) account, when there is one
// (CreditAccount, MarginFunctions). The customer's phone token (TokenFunctions).
// Amounts and prices in cents (of the market's currency); fund shares in hundredths, net values in 1/10000.
package standin;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.IntSupplier;

final class Account {
	/** Names of the trade markets "0".."3". */
	static final String[] MARKETS = { "深A", "沪A", "深B", "沪B" };
	/** Names of the currencies "0".."2". */
	static final String[] CURRENCIES = { "人民币", "港币", "美元" };
	/** Names of the risk levels 1..5. */
	static final String[] RISKS = { "", "保守型", "谨慎型", "稳健型", "积极型", "激进型" };
	/** bsflag of a new-issue subscription and of a warrant exercise. */
	static final String SUBSCRIBE = "SG", EXERCISE = "XQ";
	/** Settlement moves of the roll-over are dated at this time of the new day. */
	static final LocalTime SETTLE = LocalTime.of(9, 0);

	static final class Money {
		final String currency;
		long balance, available;

		Money(String currency) {
			this.currency = currency;
		}

		long frozen() {
			return balance - available;
		}
	}

	static final class Position {
		final String market, code, name;
		long balance, available, cost;

		Position(String market, String code, String name) {
			this.market = market;
			this.code = code;
			this.name = name;
		}
	}

	static final class Order {
		final int sno;
		final LocalDate date;
		final LocalTime time;
		final String market, secuid, code, name, bsflag;
		/** Limit price, or the current price at entry for a market order. */
		final long price, qty;
		long matched, cancelled;
		/** The terms of a warrant exercise (bsflag EXERCISE); null for other orders. */
		Exercise exercise;

		Order(int sno, LocalDateTime at, String market, String secuid, String code, String name, String bsflag,
				long price, long qty) {
			this.sno = sno;
			this.date = at.toLocalDate();
			this.time = at.toLocalTime().withNano(0);
			this.market = market;
			this.secuid = secuid;
			this.code = code;
			this.name = name;
			this.bsflag = bsflag;
			this.price = price;
			this.qty = qty;
		}

		boolean buy() {
			return bsflag.endsWith("B");
		}

		/** 买入, 卖出, 申购 or 行权. */
		String side() {
			return bsflag.equals(SUBSCRIBE) ? "申购" : bsflag.equals(EXERCISE) ? "行权" : buy() ? "买入" : "卖出";
		}

		/** Method 0 = limit; 1..5 = market orders. */
		boolean limit() {
			return bsflag.startsWith("0");
		}

		long rest() {
			return qty - matched - cancelled;
		}

		boolean open() {
			return rest() > 0;
		}

		String status() {
			return cancelled > 0 ? "已撤单" : matched == qty ? "已成交" : matched > 0 ? "部分成交" : "未成交";
		}
	}

	record Deal(int sno, Order order, LocalDate date, LocalTime time, long price, long qty) {
		long amount() {
			return price * qty;
		}
	}

	/** One money move: signed amount and the balance after it. */
	record Entry(LocalDate date, LocalTime time, String currency, String kind, long amount, long balance, String memo) {
	}

	/** A warrant exercise: the underlying (trade market, code, name), call or put, underlying shares per warrant. */
	record Exercise(String market, String code, String name, boolean call, long ratio) {
		long shares(long warrants) {
			return warrants * ratio;
		}
	}

	/** A transfer bank of the account; functions holds the offered function codes ("124"). */
	static final class Bank {
		final String code, name, currency, password, functions;
		/** Whether the balance query (function 4) asks for the bank password. */
		final boolean queryPassword;
		long balance;

		Bank(String code, String name, String currency, String password, long balance, String functions,
				boolean queryPassword) {
			this.code = code;
			this.name = name;
			this.currency = currency;
			this.password = password;
			this.balance = balance;
			this.functions = functions;
			this.queryPassword = queryPassword;
		}

		boolean offers(int function) {
			return functions.indexOf('0' + function) >= 0;
		}
	}

	/** A bank transfer (type 1 bank -> securities, 2 securities -> bank) or balance query (4, bankBalance set). */
	record Transfer(int sno, LocalDate date, LocalTime time, int type, Bank bank, long amount, long bankBalance) {
	}

	/**
	 * A new-issue subscription (its order has bsflag SUBSCRIBE): the assigned numbers first .. first+count-1
	 * and the lots won (drawn at once). The money for unwon lots is released at once; the won amount stays
	 * frozen until it is paid on the next day.
	 */
	static final class Subscription {
		final Order order;
		final long unit, first, count, won;
		boolean paid;

		Subscription(Order order, long unit, long first, long count, long won) {
			this.order = order;
			this.unit = unit;
			this.first = first;
			this.count = count;
			this.won = won;
		}

		long wonShares() {
			return won * unit;
		}

		long wonAmount() {
			return wonShares() * order.price;
		}
	}

	/** Customer data of the fund account forms: sex 1 男 / 2 女, ID type and number, address, postcode, phone. */
	record Info(String sex, String idtype, String idno, String addr, String postid, String telno) {
	}

	/** A fund holding: shares and available shares (hundredths), total cost (cents), dividend method 0 红利转投 / 1 现金分红. */
	static final class FundHolding {
		final String code;
		long shares, available, cost;
		String method = "1";

		FundHolding(String code) {
			this.code = code;
		}
	}

	/**
	 * A fund order, type = its function: 34 subscribe, 35 purchase (amount), 36 redeem, 38 convert into other
	 * (qty shares), 39 dividend method; it waits for its confirmation. Or a JTL order, done at once: 56 buy,
	 * 58 early termination (qty units, amount the principal or the pay-out). secuid is the fund account or
	 * the shareholder account.
	 */
	static final class FundOrder {
		static final int PENDING = 0, CONFIRMED = 1, CANCELLED = 2;
		final int sno, type;
		final LocalDate date;
		final LocalTime time;
		final String code, name, secuid;
		final long amount, qty;
		String market = "", other = "", otherName = "", method = "";
		int status;
		/** At confirmation: the net value, the shares and the money moved. */
		long nav, confQty, confAmount;

		FundOrder(int sno, LocalDateTime at, int type, String code, String name, String secuid, long amount, long qty) {
			this.sno = sno;
			this.date = at.toLocalDate();
			this.time = at.toLocalTime().withNano(0);
			this.type = type;
			this.code = code;
			this.name = name;
			this.secuid = secuid;
			this.amount = amount;
			this.qty = qty;
		}

		boolean pending() {
			return status == PENDING;
		}
	}

	/** A held JTL product: units bought on date for principal (cents), yields in % a year, term in days. */
	record JtlPosition(String matchcode, LocalDate date, String code, String name, String market, long qty,
			long principal, BigDecimal due, BigDecimal early, int days) {
		LocalDate end() {
			return date.plusDays(days);
		}
	}

	final String custid, name, centre, fundid, password;
	final int risk;
	/** Trade market -> shareholder account. */
	final Map<String, String> holders = new TreeMap<>();
	final Map<String, Money> money = new TreeMap<>();
	/** market + code -> position. */
	final Map<String, Position> positions = new TreeMap<>();
	final List<Order> orders = new ArrayList<>();
	final List<Deal> deals = new ArrayList<>();
	final List<Entry> log = new ArrayList<>();
	final List<Bank> banks = new ArrayList<>();
	final List<Transfer> transfers = new ArrayList<>();
	final List<Subscription> subscriptions = new ArrayList<>();
	/** The last day the account was used; null before the first use. */
	LocalDate day;
	/** Null when customers.tsv has no custinfo row. */
	Info info;
	/** Fund company (tacode) -> fund account. */
	final Map<String, String> taAccounts = new TreeMap<>();
	/** Fund code -> holding. */
	final Map<String, FundHolding> funds = new TreeMap<>();
	final List<FundOrder> fundOrders = new ArrayList<>();
	final List<JtlPosition> jtl = new ArrayList<>();
	/** The credit (融资融券) account; null when the customer has none. */
	CreditAccount credit;
	/** The phone token (TokenFunctions): the seed 500/69 issued, null before; the last counter a login used. */
	String tokenSeed;
	long tokenCounter;

	Account(String custid, String name, String centre, String fundid, String password, int risk) {
		this.custid = custid;
		this.name = name;
		this.centre = centre;
		this.fundid = fundid;
		this.password = password;
		this.risk = risk;
	}

	/** The currency a trade market settles in: 深B in HKD, 沪B in USD, else RMB. */
	static String currency(String market) {
		return market.equals("2") ? "1" : market.equals("3") ? "2" : "0";
	}

	Money money(String currency) {
		return money.computeIfAbsent(currency, Money::new);
	}

	long fundavl(String currency) {
		Money m = money.get(currency);
		return m == null ? 0 : m.available;
	}

	Position position(String market, String code) {
		return positions.get(market + code);
	}

	long stkavl(String market, String code) {
		Position p = position(market, code);
		return p == null ? 0 : p.available;
	}

	Bank bank(String code) {
		for (Bank b : banks)
			if (b.code.equals(code))
				return b;
		return null;
	}

	/** Adds a money move of amount (signed, already applied to the balance) to the log. */
	void log(LocalDateTime at, String currency, String kind, long amount, String memo) {
		log.add(new Entry(at.toLocalDate(), at.toLocalTime().withNano(0), currency, kind, amount, money(currency).balance,
				memo));
	}

	FundHolding holding(String code) {
		return funds.computeIfAbsent(code, FundHolding::new);
	}

	FundOrder fundOrder(int sno) {
		for (FundOrder o : fundOrders)
			if (o.sno == sno)
				return o;
		return null;
	}

	Order order(int sno) {
		for (Order o : orders)
			if (o.sno == sno)
				return o;
		return null;
	}

	/**
	 * Enters an order the caller has checked: a buy or a subscription freezes price * qty, a sell qty shares,
	 * an exercise the warrants and, for a call, the money (for a put, the underlying shares).
	 */
	Order place(Order o) {
		freeze(o, o.qty);
		orders.add(o);
		return o;
	}

	/** Freezes what qty of order o needs (a negative qty releases it). */
	private void freeze(Order o, long qty) {
		Exercise x = o.exercise;
		if (x != null) {
			position(o.market, o.code).available -= qty;
			if (x.call)
				money(currency(o.market)).available -= o.price * x.shares(qty);
			else
				position(x.market, x.code).available -= x.shares(qty);
		} else if (o.buy() || o.bsflag.equals(SUBSCRIBE))
			money(currency(o.market)).available -= o.price * qty;
		else
			position(o.market, o.code).available -= qty;
	}

	/** Fills qty of an open order at price: moves money and shares, records the deal and the money move. */
	Deal fill(Order o, int sno, LocalDateTime at, long price, long qty) {
		String cur = currency(o.market);
		Money m = money(cur);
		long amount = price * qty;
		Position p = position(o.market, o.code);
		if (o.buy()) {
			if (p == null)
				positions.put(o.market + o.code, p = new Position(o.market, o.code, o.name));
			m.balance -= amount;
			m.available += o.price * qty - amount;
			p.balance += qty;
			p.cost += amount;
		} else {
			p.cost -= Math.round((double) p.cost * qty / p.balance);
			p.balance -= qty;
			m.balance += amount;
			m.available += amount;
			if (p.balance == 0)
				positions.remove(o.market + o.code);
		}
		o.matched += qty;
		Deal d = new Deal(sno, o, at.toLocalDate(), at.toLocalTime().withNano(0), price, qty);
		deals.add(d);
		log.add(new Entry(d.date, d.time, cur, o.buy() ? "证券买入" : "证券卖出", o.buy() ? -amount : amount, m.balance,
				o.code + " " + o.name + " " + qty));
		return d;
	}

	/** Cancels the unfilled rest of an open order and releases what it froze. */
	void cancel(Order o) {
		long rest = o.rest();
		freeze(o, -rest);
		o.cancelled += rest;
	}

	/**
	 * On the first use of a later day: earlier days' warrant exercises are settled (deal number from
	 * dealSno) and won subscriptions paid, the other open orders expire and all shares become available.
	 */
	void rollOver(LocalDate today, IntSupplier dealSno) {
		if (day != null && !today.isAfter(day))
			return;
		LocalDateTime at = today.atTime(SETTLE);
		for (Order o : orders)
			if (o.exercise != null && o.open() && o.date.isBefore(today))
				exercise(o, dealSno.getAsInt(), at);
		for (Subscription s : subscriptions) {
			if (!s.paid && s.order.date.isBefore(today)) {
				s.paid = true;
				if (s.won > 0) {
					String cur = currency(s.order.market);
					money(cur).balance -= s.wonAmount();
					log(at, cur, "新股中签缴款", -s.wonAmount(), s.order.code + " " + s.order.name + " " + s.wonShares());
				}
			}
		}
		for (Order o : orders)
			if (o.open() && o.date.isBefore(today))
				cancel(o);
		for (Position p : positions.values())
			p.available = p.balance;
		day = today;
	}

	/** Settles a warrant exercise: the warrants go, a call buys the underlying at the exercise price, a put sells it. */
	private void exercise(Order o, int sno, LocalDateTime at) {
		Exercise x = o.exercise;
		long qty = o.rest(), shares = x.shares(qty), amount = o.price * shares;
		String cur = currency(o.market);
		Money m = money(cur);
		take(position(o.market, o.code), qty);
		if (x.call) {
			Position p = positions.computeIfAbsent(x.market + x.code, k -> new Position(x.market, x.code, x.name));
			p.balance += shares;
			p.available += shares;
			p.cost += amount;
			m.balance -= amount;
		} else {
			take(position(x.market, x.code), shares);
			m.balance += amount;
			m.available += amount;
		}
		o.matched += qty;
		deals.add(new Deal(sno, o, at.toLocalDate(), at.toLocalTime(), o.price, qty));
		log(at, cur, x.call ? "认购权证行权" : "认沽权证行权", x.call ? -amount : amount, o.code + " " + o.name + " " + qty);
	}

	/** Takes qty frozen shares out of a position (its cost in proportion); drops the position when empty. */
	private void take(Position p, long qty) {
		p.cost -= Math.round((double) p.cost * qty / p.balance);
		p.balance -= qty;
		if (p.balance == 0)
			positions.remove(p.market + p.code);
	}
}
