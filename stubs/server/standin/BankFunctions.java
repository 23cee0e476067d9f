// Stand-in for the broker's trade server: bank transfers. 500/20 (the account's transfer banks, one row
// per bank and function), 500/21 (bank -> securities and securities -> bank; success is an empty set),
// 500/67 (bank balance query: a serial number, the balance goes to the log) and 500/22 (the transfer
// log). The banks are "bank" rows of customers.tsv; transfers move the account's money (Account) and
// the bank's balance, and every accepted transfer or query is logged.
package standin;

import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

final class BankFunctions {
	private static final DateTimeFormatter YMD = DateTimeFormatter.BASIC_ISO_DATE;
	private static final DateTimeFormatter HMS = DateTimeFormatter.ofPattern("HH:mm:ss");
	private static final int S = RecordSet.STRING, U = RecordSet.UNICODE;
	/** Names of the functions 1, 2 and 4 as the log shows them. */
	private static final String[] TYPES = { "", "银行转证券", "证券转银行", "", "查询余额" };

	private final AtomicInteger serial = new AtomicInteger(500000);

	private BankFunctions() {
	}

	static void register(StandInServer server, TradeFunctions trade) {
		BankFunctions f = new BankFunctions();
		server.register(500, 20, trade.handler((req, a, m) -> f.banks(a)));
		server.register(500, 21, trade.handler(f::transfer));
		server.register(500, 22, trade.handler((req, a, m) -> f.log(req, a)));
		server.register(500, 67, trade.handler(f::balance));
	}

	/** A "bank" row of customers.tsv: bank code, name, currency, password, balance, functions, query password flag. */
	static Account.Bank bank(String[] r) {
		String code = r[2].trim(), name = r[3].trim(), cur = r[4].trim(), functions = r[7].trim(), flag = r[8].trim();
		long balance = TradeFunctions.cents(r[6]);
		if (!code.matches("\\d{1,8}") || name.isEmpty() || !cur.matches("[0-2]") || r[5].trim().isEmpty() || balance < 0
				|| !functions.matches("1?2?4?") || functions.isEmpty() || !flag.matches("[01]"))
			throw new IllegalStateException("bank code, name, currency 0..2, password, balance, functions (124), flag 0/1");
		return new Account.Bank(code, name, cur, r[5].trim(), balance, functions, flag.equals("1"));
	}

	private static Reply error(String text) {
		return Reply.ok(RecordSet.error(text));
	}

	/**
	 * 500/20: per bank one row per function it offers, consecutive: bank code, name, currency, function,
	 * bank-password flag (1 on function 1), password flag (1 on function 2, for the fund password; on 4 when
	 * the bank asks for its password). BankTransfer labels its password field from these two flags.
	 */
	private Reply banks(Account a) {
		RecordSet rs = new RecordSet("bank.list").column(S, "bankcode", "银行代码").column(U, "bankname", "银行名称")
				.column(S, "moneytype", "币种").column(S, "function", "功能").column(S, "bankpwdflag", "银行密码标志")
				.column(S, "pwdflag", "密码标志");
		for (Account.Bank b : a.banks)
			for (int fn : new int[] { 1, 2, 4 })
				if (b.offers(fn))
					rs.row(b.code, b.name, b.currency, Integer.toString(fn), fn == 1 ? "1" : "0",
							fn == 2 || fn == 4 && b.queryPassword ? "1" : "0");
		return Reply.ok(rs);
	}

	/** The bank of bankcode= that offers function fn in the currency of moneytype= (when given); else an error text. */
	private static Object bankOf(Request req, Account a, int fn) {
		Account.Bank b = a.bank(req.param("bankcode", "").trim());
		if (b == null)
			return "转账银行不存在";
		if (!b.offers(fn))
			return fn == 4 ? "该银行不支持余额查询" : "该银行不支持此转账业务";
		String cur = req.param("moneytype", "").trim();
		if (!cur.isEmpty() && !cur.equals(b.currency))
			return "该银行不支持此币种";
		return b;
	}

	/**
	 * 500/21: banktrantype 1 (bankpwd, money from the bank) or 2 (fundpwd when sent, money to the bank),
	 * bankcode, moneytype, tranamt. Success is an empty set.
	 */
	private Reply transfer(Request req, Account a, TradeFunctions.Moment m) {
		String type = req.param("banktrantype", "").trim();
		if (!type.matches("[12]"))
			return error("转账类型无效");
		boolean in = type.equals("1");
		Object found = bankOf(req, a, in ? 1 : 2);
		if (found instanceof String text)
			return error(text);
		Account.Bank b = (Account.Bank) found;
		if (in && !b.password.equals(req.param("bankpwd", "")))
			return error("银行密码错误");
		String fundpwd = req.param("fundpwd");
		if (!in && fundpwd != null && !fundpwd.equals(a.password))
			return error("资金密码错误");
		long amount = TradeFunctions.cents(req.param("tranamt", ""));
		if (amount <= 0)
			return error("转账金额无效");
		Account.Money money = a.money(b.currency);
		if (in && amount > b.balance)
			return error("银行余额不足");
		if (!in && amount > money.available)
			return error("可取资金不足");
		long signed = in ? amount : -amount;
		b.balance -= signed;
		money.balance += signed;
		money.available += signed;
		a.log(m.at, b.currency, TYPES[in ? 1 : 2], signed, b.name);
		a.transfers.add(new Account.Transfer(serial.incrementAndGet(), m.at.toLocalDate(), m.at.toLocalTime().withNano(0),
				in ? 1 : 2, b, amount, -1));
		return Reply.ok(new RecordSet("bank.transfer").column(S, "serialno", "流水号"));
	}

	/** 500/67: bankcode, moneytype, bankpwd (checked when the bank asks for it). One row: the serial number. */
	private Reply balance(Request req, Account a, TradeFunctions.Moment m) {
		Object found = bankOf(req, a, 4);
		if (found instanceof String text)
			return error(text);
		Account.Bank b = (Account.Bank) found;
		if (b.queryPassword && !b.password.equals(req.param("bankpwd", "")))
			return error("银行密码错误");
		Account.Transfer t = new Account.Transfer(serial.incrementAndGet(), m.at.toLocalDate(),
				m.at.toLocalTime().withNano(0), 4, b, 0, b.balance);
		a.transfers.add(t);
		return Reply.ok(new RecordSet("bank.balance").column(S, "serialno", "流水号").row(Integer.toString(t.sno())));
	}

	/** 500/22: the transfer log, of the currency moneytype= (empty: all), oldest first. */
	private Reply log(Request req, Account a) {
		String cur = req.param("moneytype", "").trim();
		if (!cur.matches("[0-2]?"))
			return error("币种无效");
		List<Object[]> rows = new ArrayList<>();
		for (Account.Transfer t : a.transfers)
			if (cur.isEmpty() || cur.equals(t.bank().currency))
				rows.add(new Object[] { Integer.toString(t.sno()), t.date().format(YMD), t.time().format(HMS),
						TYPES[t.type()], t.bank().name, Account.CURRENCIES[Integer.parseInt(t.bank().currency)],
						t.type() == 4 ? "" : TradeFunctions.yuan(t.amount()),
						t.bankBalance() < 0 ? "" : TradeFunctions.yuan(t.bankBalance()), "成功",
						t.date().format(YMD) + String.format("%09d", t.sno()) });
		// the client shows every column, so the position only orders the rows
		rows.sort(java.util.Comparator.comparing(r -> (String) r[r.length - 1]));
		RecordSet rs = new RecordSet("bank.log").column(S, "serialno", "流水号").column(S, "trandate", "日期")
				.column(S, "trantime", "时间").column(U, "~trantype", "业务").column(U, "bankname", "银行")
				.column(U, "~moneytype", "币种").column(S, "tranamt", "金额").column(S, "bankbal", "银行余额")
				.column(U, "~status", "状态");
		for (Object[] r : rows)
			rs.row(java.util.Arrays.copyOf(r, r.length - 1));
		return Reply.ok(rs);
	}
}
