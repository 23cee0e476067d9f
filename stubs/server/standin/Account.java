// Stand-in for the broker's trade server: one customer's account in memory. Customer data and
// shareholder accounts (secuid per trade market), money per currency (balance and available; frozen is
// the difference), positions per market+code (balance, available, total cost), orders, deals and a money
// log, with the moves of order entry, fills, cancels and the roll-over to a new day (open orders expire,
// today's bought shares become available: T+1). Amounts and prices in cents (of the market's currency).
package standin;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class Account {
	/** Names of the trade markets "0".."3". */
	static final String[] MARKETS = { "深A", "沪A", "深B", "沪B" };
	/** Names of the currencies "0".."2". */
	static final String[] CURRENCIES = { "人民币", "港币", "美元" };
	/** Names of the risk levels 1..5. */
	static final String[] RISKS = { "", "保守型", "谨慎型", "稳健型", "积极型", "激进型" };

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
	/** The last day the account was used; null before the first use. */
	LocalDate day;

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

	Order order(int sno) {
		for (Order o : orders)
			if (o.sno == sno)
				return o;
		return null;
	}

	/** Enters an order the caller has checked: a buy freezes price * qty, a sell freezes qty shares. */
	Order place(Order o) {
		if (o.buy())
			money(currency(o.market)).available -= o.price * o.qty;
		else
			position(o.market, o.code).available -= o.qty;
		orders.add(o);
		return o;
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
		if (o.buy())
			money(currency(o.market)).available += o.price * rest;
		else
			position(o.market, o.code).available += rest;
		o.cancelled += rest;
	}

	/** On the first use of a later day: earlier days' open orders expire and all shares become available. */
	void rollOver(LocalDate today) {
		if (day != null && !today.isAfter(day))
			return;
		for (Order o : orders)
			if (o.open() && o.date.isBefore(today))
				cancel(o);
		for (Position p : positions.values())
			p.available = p.balance;
		day = today;
	}
}
