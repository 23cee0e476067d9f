package com.lorvoza.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.lorvoza.android.ui.BasicActivity;
import com.lorvoza.android.ui.CashToRepay;
import com.lorvoza.android.ui.CollateralTransfer;
import com.lorvoza.android.ui.CollateralTransferQuery;
import com.lorvoza.android.ui.CommonTradeQuery;
import com.lorvoza.android.ui.CreditAssetQuery;
import com.lorvoza.android.ui.CreditLimitQuery;
import com.lorvoza.android.ui.MarginCommonQuery;
import com.lorvoza.android.ui.MarginOutstandingQuery;
import com.lorvoza.android.ui.MarginStockQuery;
import com.lorvoza.android.ui.MarginTradeConfirm;
import com.lorvoza.android.ui.MarginTrading;
import com.lorvoza.android.ui.StockPayment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The credit account of customer 10000001 (financing limit 500000, cash 150000, debts in 600000, 000858 and 601398). */
@RunWith(RobolectricTestRunner.class)
public class MarginTest extends StandInTest {
	/** Prices and interest stay put while a test runs. */
	@Before
	public void pinClock() {
		// Set before each test, ahead of any login, so replies that depend on time use the same
		// instant.
		System.setProperty("standin.now", "2024-03-12T10:00");
	}

	/** Sends what the form on top holds through the confirm screen and returns its outcome. */
	String confirm(BasicActivity form) throws Exception {
		// The form's btn0 only opens the confirm screen. The outcome alert comes after the confirm
		// screen's own btn0.
		form.btn0.performClick();
		((MarginTradeConfirm) host.waitFor(MarginTradeConfirm.class, WAIT)).btn0.performClick();
		return alert();
	}

	/** Sends the order of the form on top for qty shares and returns the confirm screen's outcome. */
	String order(MarginTrading form, String qty) throws Exception {
		form.quatityTxt.setText(qty);
		return confirm(form);
	}

	/** The form on top once its lookup of the code in it has been shown. */
	MarginTrading lookedUp(Class<? extends MarginTrading> screen) throws Exception {
		MarginTrading form = (MarginTrading) host.waitFor(screen, WAIT);
		// Waiting on both fields means the lookup reply has filled the form before a quantity goes
		// in.
		until(() -> form.maxTxt.getText().length() > 0 && form.quoteMethodVal != null);
		return form;
	}

	CommonTradeQuery table(MainFrame home, int uid, Class<? extends CommonTradeQuery> screen) throws Exception {
		home.gridItemReact(5, uid);
		CommonTradeQuery t = (CommonTradeQuery) host.waitFor(screen, WAIT);
		// Returns only once rows are in, so callers can click row 0 or count rows straight away.
		until(() -> t.recList.size() > 0);
		return t;
	}

	@Test
	public void financingBuyBeyondTheLimitIsRefused() throws Exception {
		MainFrame home = loggedIn("13900000081");
		home.gridItemReact(5, 102);
		MarginTrading buy = (MarginTrading) host.waitFor(MarginTrading.class, WAIT);
		buy.stockCodeTxt.setText("600036");
		// Setting the code starts its lookup. lookedUp then waits on this same form instance,
		// which is why buy is used below.
		lookedUp(MarginTrading.class);
		assertEquals("招商银行", buy.stockNameTxt.getText().toString());
		// 990000 shares overshoot the available financing, so the order is refused. The order of
		// 100 that follows then goes through on the same form, which shows the refusal left the
		// form usable.
		assertEquals("可用融资额度不足", order(buy, "990000"));
		assertTrue(order(buy, "100").startsWith("委托已提交,合同号为"));
	}

	@Test
	public void buyToRepayFromTheShortContracts() throws Exception {
		MainFrame home = loggedIn("13900000082");
		CommonTradeQuery shorts = table(home, 94, MarginOutstandingQuery.class);
		// Clicking the first short contract opens MarginTrading filled with that contract's code,
		// as the next assertion checks.
		shorts.onItemClick(null, null, 0, 0);
		MarginTrading repay = lookedUp(MarginTrading.class);
		assertEquals("601398", repay.stockCodeTxt.getText().toString());
		assertTrue(order(repay, "100").startsWith("委托已提交,合同号为"));
	}

	@Test
	public void sellStockToRepayFromTheCreditHoldings() throws Exception {
		MainFrame home = loggedIn("13900000083");
		MarginStockQuery held = (MarginStockQuery) table(home, 96, MarginStockQuery.class);
		int row = 0;
		// The row is found by its code rather than assumed to be first. The loop has no bound of
		// its own.
		while (!"600000".equals(held.getSelectedStkCode(row)))
			row++;
		held.onItemClick(null, null, row, row);
		StockPayment sell = (StockPayment) lookedUp(StockPayment.class);
		// The debt field is waited for on top of lookedUp's fields, since it is filled apart from
		// them.
		until(() -> sell.debitTxt.getText().length() > 0);
		assertTrue(order(sell, "100").startsWith("委托已提交,合同号为"));
	}

	@Test
	public void cashRepaymentLowersTheDebt() throws Exception {
		MainFrame home = loggedIn("13900000084");
		home.gridItemReact(5, 98);
		CashToRepay cash = (CashToRepay) host.waitFor(CashToRepay.class, WAIT);
		until(() -> cash.debitTxt.getText().length() > 0);
		// Read before paying, so that the refreshed figure can be compared with it.
		double debt = Double.parseDouble(cash.debitTxt.getText().toString());
		cash.paymentTxt.setText("1000");
		assertTrue(confirm(cash).startsWith("委托已提交,合同号为"));
		host.waitFor(CashToRepay.class, WAIT);
		// Once the outcome alert is shown the app is back on CashToRepay, and btn1 loads the
		// figures anew.
		cash.btn1.performClick();
		// Waits until the shown text differs from the old debt printed with two decimals (for
		// example 8000.00), then checks it is 1000 lower (7000.00) within 0.001.
		until(() -> !cash.debitTxt.getText().toString().equals(String.format("%.2f", debt)));
		assertEquals(debt - 1000, Double.parseDouble(cash.debitTxt.getText().toString()), 0.001);
	}

	@Test
	public void collateralTransferIn() throws Exception {
		MainFrame home = loggedIn("13900000085");
		CommonTradeQuery list = table(home, 99, CollateralTransferQuery.class);
		list.onItemClick(null, null, 0, 0);
		CollateralTransfer form = (CollateralTransfer) host.waitFor(CollateralTransfer.class, WAIT);
		// The holder account comes from the chosen row before any quantity is entered.
		assertTrue(form.stockHolder.getText().length() > 0);
		form.quatityTxt.setText("100");
		assertTrue(confirm(form).startsWith("委托已提交,合同号为"));
	}

	@Test
	public void creditQueries() throws Exception {
		MainFrame home = loggedIn("13900000086");
		home.gridItemReact(5, 90);
		CreditAssetQuery assets = (CreditAssetQuery) host.waitFor(CreditAssetQuery.class, WAIT);
		// describe() lists the visible texts in view-tree order. This prefix ends in the net-asset
		// label followed by a value, so it holds only once the reply has filled that line.
		until(() -> host.describe().startsWith("CreditAssetQuery: [信用资产] [净资产] [信用资产] [信用信息] [净资产: "));
		assets.finish();
		host.waitFor(MainFrame.class, WAIT);
		assertEquals(2, table(home, 91, CreditLimitQuery.class).recList.size());
		// The top screen is the limit list. Finishing it lets the next grid click start from home.
		host.top().finish();
		home.gridItemReact(5, 101);
		MarginCommonQuery targets = (MarginCommonQuery) host.waitFor(MarginCommonQuery.class, WAIT);
		targets.codeTxt.setText("600036");
		// Typing the code narrows the target list to a single row.
		until(() -> targets.recList.size() == 1);
	}
}
