/*
 * Tests stock trading through the app's screens: trade login and logout, remembered accounts,
 * order entry and cancel, the query tables and the history queries. Most tests start from
 * loggedIn, or register and log in through the form. They then open screens with gridItemReact or
 * OnAccelerate and wait for each activity through host before touching its fields. SystemHUB keeps
 * the trade login between screens, so tests clear it with setTradeLoginRes(null) when they need
 * the login form again. Results are checked against the server's fixed accounts.
 */
package com.lorvoza.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.lorvoza.android.system.AccountManager;
import com.lorvoza.android.system.SystemHUB;
import com.lorvoza.android.ui.AccountList;
import com.lorvoza.android.ui.CapitalQuery;
import com.lorvoza.android.ui.CapitalQueryTabs;
import com.lorvoza.android.ui.CommonTradeQuery;
import com.lorvoza.android.ui.DateRangePicker;
import com.lorvoza.android.ui.ListMenu;
import com.lorvoza.android.ui.NewsView;
import com.lorvoza.android.ui.QuoteList;
import com.lorvoza.android.ui.SelectedStock;
import com.lorvoza.android.ui.StockTrading;
import com.lorvoza.android.ui.TradeCancel;
import com.lorvoza.android.ui.TradeConfirm;
import com.lorvoza.android.ui.TradeHisQuery;
import com.lorvoza.android.ui.TradeLogin;
import com.lorvoza.android.utils.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;

import standin.RecordSet;
import standin.Reply;

/** Stock trading against the stand-in's accounts (customer 10000001: centre 1101, account 1234, password 123456). */
@RunWith(RobolectricTestRunner.class)
public class TradeTest extends StandInTest {
	@Test
	public void menuItemLogsInFirstThenOpensAndLogsOut() throws Exception {
		MainFrame home = registerToHome(host, "13900000051");
		home.gridItemReact(3, 52);
		clickItem("资金查询");
		// A wrong password yields the 交易密码错误 alert and no login, yet the form has already joined
		// centre 1101 and account 1234, padded to eight digits, into 110100001234.
		TradeLogin t = login("1234", "654321", false);
		assertEquals("交易密码错误", alert());
		assertEquals("110100001234", t.fullAccount);
		assertFalse(SystemHUB.isTradeLogin());
		t.pwd.setText("123456");
		// Retrying with the right password completes the login and opens the page the menu item
		// asked for.
		t.btn0.performClick();
		CapitalQueryTabs funds = (CapitalQueryTabs) host.waitFor(CapitalQueryTabs.class, WAIT);
		// After login, the trade info string carries a session id and ends with operway=i, and
		// m_yjmm holds the password typed.
		assertTrue(SystemHUB.m_tradeInfo.contains("sessionid=") && SystemHUB.m_tradeInfo.endsWith("&operway=i"));
		assertEquals("123456", SystemHUB.m_yjmm);
		// The tabs are ready once describe lists the three currency tabs and a balance.
		until(() -> host.describe().startsWith("CapitalQueryTabs: [资金查询] [人民币] [港币] [美元] [资金余额: "));
		funds.finish();
		host.waitFor(ListMenu.class, WAIT).finish();

		home.gridItemReact(3, 12);
		// The 退出交易 item must clear the trade login.
		clickItem("退出交易");
		assertFalse(SystemHUB.isTradeLogin());
	}

	@Test
	public void rememberedAccountFillsTheLoginAndIsDeleted() throws Exception {
		loggedIn("13900000052");
		// Logging in remembered the account, so exactly one record exists.
		assertEquals(1, new AccountManager(org.robolectric.RuntimeEnvironment.getApplication()).fetchAllAccRecords().getCount());
		SystemHUB.setTradeLoginRes(null);
		SystemHUB.getParameter().saveRecord(9, "");
		((MainFrame) host.top()).gridItemReact(3, 50);
		TradeLogin t = (TradeLogin) host.waitFor(TradeLogin.class, WAIT);
		// Picking the remembered account fills in 1234 and puts the account type back to 0, over
		// the 1 set just before.
		t.accountType.setSelection(1);
		t.btn2.performClick();
		AccountList list = (AccountList) host.waitFor(AccountList.class, WAIT);
		list.getListView().setItemChecked(0, true);
		list.findViewById(R.id.select_acc_btn).performClick();
		host.waitFor(TradeLogin.class, WAIT);
		assertEquals("1234", t.account.getText().toString());
		assertEquals(0, t.accountType.getSelectedItemPosition());

		t.btn2.performClick();
		list = (AccountList) host.waitFor(AccountList.class, WAIT);
		list.getListView().setItemChecked(0, true);
		// Deleting the checked row leaves no remembered account.
		list.findViewById(R.id.del_acc_btn).performClick();
		assertEquals(0, new AccountManager(org.robolectric.RuntimeEnvironment.getApplication()).fetchAllAccRecords().getCount());
	}

	/** With no centre listed, the trade login takes the whole fund account. */
	@Test
	public void loginWithoutCentresTakesTheWholeFundAccount() throws Throwable {
		MainFrame home = registerToHome(host, "13900000057");
		// While the server answers 501/17 with the error record, no centre comes, so the form
		// takes the full twelve-digit fund account and the login must still succeed.
		whileAnswering(501, 17, Reply.ok(RecordSet.error("暂无营业部")), () -> {
			home.gridItemReact(3, 50);
			TradeLogin t = (TradeLogin) host.waitFor(TradeLogin.class, WAIT);
			until(() -> t.m_nStatus == 2);
			t.accountType.setSelection(0);
			t.account.setText("110100001234");
			t.account.getOnFocusChangeListener().onFocusChange(t.account, false);
			t.pwd.setText("123456");
			t.btn0.performClick();
			host.waitFor(MainFrame.class, WAIT);
			assertTrue(SystemHUB.isTradeLogin());
		});
	}

	@Test
	public void buyFromTheQuoteScreenThenCancelsAnOpenOrderButNotAFilledOne() throws Exception {
		// The system property pins the time the server uses, which the price comment below relies
		// on.
		System.setProperty("standin.now", "2026-12-15T10:30");
		MainFrame home = loggedIn("13900000053");
		home.OnAccelerate("600000");
		QuoteList q = (QuoteList) host.waitFor(QuoteList.class, WAIT);
		// The quote list is ready when its adapter has ten rows; row 4 opens the buy screen for
		// 600000.
		until(() -> q.quotes.getAdapter() != null && q.quotes.getAdapter().getCount() == 10);
		q.quotes.performItemClick(q.quotes.getAdapter().getView(4, null, q.quotes), 4, 4);
		StockTrading buy = (StockTrading) host.waitFor(StockTrading.class, WAIT);
		until(() -> buy.quoteMethodVal != null);
		int canBuy = Integer.parseInt(buy.strNum);
		// The quantity the buy screen offers must be a positive multiple of 100, for example 500
		// but not 550.
		assertTrue(canBuy > 0 && canBuy % 100 == 0);
		assertEquals("600000", buy.stockCode.getText().toString());
		submit100(buy);
		host.waitFor(QuoteList.class, WAIT).finish();
		host.waitFor(MainFrame.class, WAIT);

		// a limit buy 3% under the (pinned) price stays open, and is cancelled from the cancel list
		home.gridItemReact(3, 286);
		StockTrading open = (StockTrading) host.waitFor(StockTrading.class, WAIT);
		// An unknown code draws 无此证券代码, and submitting after that only gives the input-error
		// toast.
		open.stockCode.setText("999999");
		assertEquals("无此证券代码", alert());
		open.price.setText("10.00");
		open.number.setText("100");
		open.btn0.performClick();
		assertEquals(open.getString(R.string.inputerror_str), ShadowToast.getTextOfLatestToast());
		open.stockCode.setText("600000");
		until(() -> open.quoteMethodVal != null);
		// For example, a price of 10.00 becomes 9.70, a limit below the price that stays open.
		open.price.setText(String.format("%.2f", Double.parseDouble(open.strPrice) * 0.97));
		open.number.setText("100");
		open.btn0.performClick();
		((TradeConfirm) host.waitFor(TradeConfirm.class, WAIT)).btn0.performClick();
		// The submit alert begins with the tc_submitted text; what follows is the order's serial
		// number, later matched against the cancel screen's SERIALNUM extra.
		String openOrder = alert().substring(home.getString(R.string.tc_submitted).length());
		host.waitFor(MainFrame.class, WAIT);

		home.gridItemReact(3, 51);
		TradeCancel cancels = (TradeCancel) host.waitFor(TradeCancel.class, WAIT);
		until(() -> cancels.m_rs != null && cancels.recList.size() > 0);
		// Only the open order is listed, not the filled buy from the quote screen.
		assertEquals(1, cancels.recList.size());
		cancels.onItemClick(null, null, 0, 0);
		TradeConfirm cancel = (TradeConfirm) host.waitFor(TradeConfirm.class, WAIT);
		assertEquals(openOrder, cancel.getIntent().getStringExtra(TradeConfirm.SERIALNUM));
		cancel.btn0.performClick();
		assertEquals(cancel.getString(R.string.tc_cancel_submitted), alert());
	}

	@Test
	public void tablesShowTheServersColumnsAndTheHoldingsMenu() throws Exception {
		MainFrame home = loggedIn("13900000054");
		home.gridItemReact(3, 746);
		CommonTradeQuery orders = (CommonTradeQuery) host.waitFor(CommonTradeQuery.class, WAIT);
		until(() -> orders.field0.getText().length() > 0);
		// The first column header comes from the columns the server sent.
		assertEquals("合同号", orders.field0.getText().toString());
		orders.finish();
		host.waitFor(MainFrame.class, WAIT);

		home.gridItemReact(3, 54);
		CapitalQuery holdings = (CapitalQuery) host.waitFor(CapitalQuery.class, WAIT);
		until(() -> holdings.recList.size() > 0);
		String code = holdings.getSelectedStkCode(0);
		holdings.onItemClick(null, null, 0, 0);
		// Item 2 of a holding's menu opens the buy screen with that holding's code.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		StockTrading buy = (StockTrading) host.waitFor(StockTrading.class, WAIT);
		assertEquals(code, buy.stockCode.getText().toString());
		buy.finish();

		// 个股资讯 of a held stock: its news of the column chosen
		int row = 0;
		// The scan relies on the holdings having a 600000 row.
		while (!"600000".equals(holdings.getSelectedStkCode(row)))
			row++;
		host.waitFor(CapitalQuery.class, WAIT);
		holdings.onItemClick(null, null, row, row);
		// Item 1 opens 个股资讯 for the holding; its 公司公告 must show only that stock's notices.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		clickItem("公司公告");
		NewsView notices = (NewsView) host.waitFor(NewsView.class, WAIT);
		assertEquals("公司公告(浦发银行)", notices.titleText.getText().toString());
		until(() -> notices.textView.getText().length() > 0);
		assertTrue(notices.textView.getText().toString().startsWith("浦发银行关于董事会决议的公告"));
		assertFalse(notices.textView.getText().toString().contains("贵州茅台"));
		notices.finish();
		host.waitFor(ListMenu.class, WAIT).finish();

		// 添加到自选股: 我的股票 shows the holding's quote
		host.waitFor(CapitalQuery.class, WAIT);
		holdings.onItemClick(null, null, 0, 0);
		// Item 4 adds the holding to 我的股票; after its alert, accelerator 06 must list exactly that
		// stock under the holding's name.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
		alert();
		holdings.finish();
		host.waitFor(MainFrame.class, WAIT);
		home.OnAccelerate("06");
		SelectedStock mine = (SelectedStock) host.waitFor(SelectedStock.class, WAIT);
		until(() -> mine.recList.size() == 1 && mine.stockList.getAdapter() != null);
		assertEquals(holdings.getSelectedStkName(0), mine.recList.get(0).get(Constants.fieldNames[0]));
	}

	@Test
	public void historyQueriesTakeACheckedDateRange() throws Exception {
		MainFrame home = loggedIn("13900000055");
		home.gridItemReact(3, 64);
		DateRangePicker dates = (DateRangePicker) host.waitFor(DateRangePicker.class, WAIT);
		EditText start = (EditText) dates.findViewById(R.id.date_range_start_date);
		// Month 13 and day 41 make the start date invalid, so confirm must keep the picker on top.
		start.setText("20261341");
		dates.findViewById(R.id.date_range_confirm).performClick();
		host.step();
		assertTrue(host.top() instanceof DateRangePicker);
		// 40L keeps the product in long: 40 * 86400000 is 3,456,000,000 ms, past int's maximum, so
		// an int product would wrap.
		start.setText(new SimpleDateFormat("yyyyMMdd").format(new Date(System.currentTimeMillis() - 40L * 86400000)));
		((EditText) dates.findViewById(R.id.date_range_end_date)).setText(new SimpleDateFormat("yyyyMMdd").format(new Date()));
		dates.findViewById(R.id.date_range_confirm).performClick();
		TradeHisQuery history = (TradeHisQuery) host.waitFor(TradeHisQuery.class, WAIT);
		until(() -> history.recList.size() > 0);
		// A 40-day range up to today must return five history rows.
		assertEquals(5, history.recList.size());
	}
}
