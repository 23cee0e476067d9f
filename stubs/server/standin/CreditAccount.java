// Stand-in for the broker's margin trading server: one customer's credit (融资融券) account in memory. Its
// credit fund account and credit shareholder accounts (深A, 沪A), the credit limits for financing and for
// short selling, cash, the held securities (all of them collateral; bought shares are available on the next
// day) and the open contracts: financing debts (principal still owed, the financed shares still held) and
// short debts (shares still owed, their sale proceeds held back), each with its open date and the interest
// (financing) or fee (short) accrued at its yearly rate for the calendar days since, on a 360-day year.
// The credit orders, collateral transfers and repayments that move it are MarginFunctions'.
// Amounts and prices in cents (RMB); rates in basis points.
package standin;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class CreditAccount {
	/** A financing or short contract, opened by the order sno. */
	static final class Contract {
		final int sno;
		final boolean finance;
		final LocalDate date;
		final String market, code, name;
		/** Shares and price of the opening deal; the rate a year. */
		final long openQty, openPrice;
		final int rate;
		/** Financing: the financed shares still held and the principal still owed; short: the shares still owed. */
		long qty, amount;
		/** Interest or fee accrued up to since and not yet paid. */
		long interest;
		LocalDate since;

		Contract(int sno, boolean finance, LocalDate date, String market, String code, String name, long qty, long price,
				int rate) {
			this.sno = sno;
			this.finance = finance;
			this.date = date;
			this.market = market;
			this.code = code;
			this.name = name;
			this.openQty = this.qty = qty;
			this.openPrice = price;
			this.amount = finance ? qty * price : 0;
			this.rate = rate;
			this.since = date;
		}

		/** What the rate applies to: the principal, or the proceeds of the shares still owed. */
		long base() {
			return finance ? amount : proceeds();
		}

		/** The short-sale proceeds held back for the shares still owed (0 for financing). */
		long proceeds() {
			return finance ? 0 : qty * openPrice;
		}

		/** The unpaid interest or fee up to day. */
		long interest(LocalDate day) {
			long days = Math.max(0, ChronoUnit.DAYS.between(since, day));
			return interest + Math.round(base() * (double) rate * days / (10000 * 360));
		}

		/** Books the interest up to day before the base changes. */
		void accrue(LocalDate day) {
			interest = interest(day);
			if (day.isAfter(since))
				since = day;
		}

		LocalDate end() {
			return date.plusMonths(6);
		}

		boolean closed() {
			return interest == 0 && (finance ? amount == 0 : qty == 0);
		}
	}

	final String fundid;
	final long finLimit, shortLimit;
	/** Trade market -> credit shareholder account. */
	final Map<String, String> holders = new TreeMap<>();
	long cash;
	/** market + code -> held securities. */
	final Map<String, Account.Position> positions = new TreeMap<>();
	/** Open contracts, oldest first. */
	final List<Contract> contracts = new ArrayList<>();
	/** The last day the account was used. */
	LocalDate day;

	CreditAccount(String fundid, long finLimit, long shortLimit, long cash) {
		this.fundid = fundid;
		this.finLimit = finLimit;
		this.shortLimit = shortLimit;
		this.cash = cash;
	}

	/** On the first use of a later day all held shares become available. */
	void rollOver(LocalDate today) {
		if (day != null && !today.isAfter(day))
			return;
		for (Account.Position p : positions.values())
			p.available = p.balance;
		day = today;
	}

	Account.Position position(String market, String code) {
		return positions.get(market + code);
	}

	/** Shares of a stock bought with open financing contracts. */
	long financed(String market, String code) {
		long n = 0;
		for (Contract c : contracts)
			if (c.finance && c.market.equals(market) && c.code.equals(code))
				n += c.qty;
		return n;
	}

	/** Shares of a stock owed to open short contracts. */
	long owed(String market, String code) {
		long n = 0;
		for (Contract c : contracts)
			if (!c.finance && c.market.equals(market) && c.code.equals(code))
				n += c.qty;
		return n;
	}

	/** Held shares not bought with financing (own collateral). */
	long own(Account.Position p) {
		return p == null ? 0 : Math.max(0, p.balance - financed(p.market, p.code));
	}

	/** Own collateral shares available today. */
	long ownAvailable(String market, String code) {
		Account.Position p = position(market, code);
		return p == null ? 0 : Math.min(p.available, own(p));
	}

	/** Principal owed to financing (used financing limit). */
	long finUsed() {
		long n = 0;
		for (Contract c : contracts)
			if (c.finance)
				n += c.amount;
		return n;
	}

	/** Proceeds of the shares owed to short contracts (used short limit, cash held back). */
	long shortUsed() {
		long n = 0;
		for (Contract c : contracts)
			n += c.proceeds();
		return n;
	}

	/** Interest (financing: true) or fees (short: false) unpaid up to day. */
	long interest(LocalDate day, boolean finance) {
		long n = 0;
		for (Contract c : contracts)
			if (c.finance == finance)
				n += c.interest(day);
		return n;
	}

	/** What cash can repay: financing principal and interest and the short fees. */
	long cashDebt(LocalDate day) {
		return finUsed() + interest(day, true) + interest(day, false);
	}

	/** Adds shares to a holding (available now or on the next day) at a total cost. */
	void add(String market, String code, String name, long qty, long cost, boolean available) {
		Account.Position p = positions.computeIfAbsent(market + code, k -> new Account.Position(market, code, name));
		p.balance += qty;
		if (available)
			p.available += qty;
		p.cost += cost;
	}

	/** Takes available shares out of a holding; returns their part of the cost. The holding goes when empty. */
	long take(String market, String code, long qty) {
		Account.Position p = position(market, code);
		long cost = Math.round((double) p.cost * qty / p.balance);
		p.cost -= cost;
		p.balance -= qty;
		p.available -= qty;
		if (p.balance == 0)
			positions.remove(market + code);
		return cost;
	}

	/**
	 * Pays money to the contracts, oldest first (financing only when shortFees is false; then the ones of
	 * first's stock before the others), each its interest or fee, then financing principal. Returns the rest.
	 */
	long repay(long money, LocalDate today, boolean shortFees, Account.Position first) {
		List<Contract> order = new ArrayList<>();
		for (Contract c : contracts)
			if (c.finance && first != null && c.market.equals(first.market) && c.code.equals(first.code))
				order.add(c);
		for (Contract c : contracts)
			if (!order.contains(c) && (c.finance || shortFees))
				order.add(c);
		for (Contract c : order) {
			c.accrue(today);
			long x = Math.min(money, c.interest);
			c.interest -= x;
			money -= x;
			if (c.finance) {
				x = Math.min(money, c.amount);
				c.amount -= x;
				money -= x;
				if (c.amount == 0)
					c.qty = 0;
			}
		}
		close();
		return money;
	}

	/** Drops the contracts nothing is owed to any more. */
	void close() {
		for (Iterator<Contract> i = contracts.iterator(); i.hasNext();)
			if (i.next().closed())
				i.remove();
	}
}
