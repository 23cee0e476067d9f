/*
 * Drives the bank-transfer, new-issue subscription and warrant-exercise screens through
 * Robolectric, one login per test, and checks the toasts, alerts and table rows they show. Each
 * step opens a screen from group 3 of the home grid with gridItemReact, waits until that screen is
 * on top and its data has arrived, acts on its views, and waits for the home or list screen again
 * before the next step. kind counts rows of an order table by side, and transfer walks a transfer
 * form through its confirm screen; the three tests share both helpers.
 */
package com.lorvoza.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;

import com.lorvoza.android.system.SystemHUB;
import com.lorvoza.android.ui.ApplyNewStock;
import com.lorvoza.android.ui.BankBalanceQuery;
import com.lorvoza.android.ui.BankTransfer;
import com.lorvoza.android.ui.CommonTradeQuery;
import com.lorvoza.android.ui.DateRangePicker;
import com.lorvoza.android.ui.NewsView;
import com.lorvoza.android.ui.PreWarrant;
import com.lorvoza.android.ui.PreWarrantConfirm;
import com.lorvoza.android.ui.StockTrading;
import com.lorvoza.android.ui.SubscribeNewStkConfirm;
import com.lorvoza.android.ui.SubscribeNewStock;
import com.lorvoza.android.ui.TradeHisQuery;
import com.lorvoza.android.ui.TransactionConfirm;
import com.lorvoza.android.ui.TransactionQuery;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Bank transfers, new-issue subscription and warrant exercise of customer 10000001 (bank 工商银行, password 135790). */
@RunWith(RobolectricTestRunner.class)
public class BankIssueTest extends StandInTest {
	/** The rows of an order table whose side is side (the accounts live on across the tests of this class). */
	static int kind(CommonTradeQuery orders, String side) {
		// Counts matches over whatever recList holds now, so it is 0 until the table has loaded;
		// callers poll it with until rather than asserting once.
		int n = 0;
		// Each row maps a column name to a cell map whose "value" entry is the shown text; the
		// "~bsflag" column holds the side, so two subscription rows give 2 for "申购".
		for (java.util.Map<String, Object> row : orders.recList)
			if (side.equals(((java.util.Map<?, ?>) row.get("~bsflag")).get("value")))
				n++;
		return n;
	}

	/**
	 * Sends a transfer of amount on the transfer page uid, whose password field asks for label; the confirm
	 * screen on top then shows its outcome.
	 */
	TransactionConfirm transfer(MainFrame home, int uid, int label, String password, String amount) throws Exception {
		// uid picks which transfer page opens; the tests pass 56 and 57 and give each the matching
		// password label.
		home.gridItemReact(3, uid);
		BankTransfer t = (BankTransfer) host.waitFor(BankTransfer.class, WAIT);
		// The bank spinner gets its adapter only after the bank list reply arrives, and
		// setSelection before that would have nothing to select.
		until(() -> t.bankNames.size() > 0 && t.bank.getAdapter() != null);
		// The page's password title must match the label resource, which proves that uid opened
		// the page that asks for that password.
		assertEquals(t.getString(label), t.pwdTitle.getText().toString());
		t.bank.setSelection(t.bankNames.indexOf("工商银行"));
		t.password.setText(password);
		t.amount.setText(amount);
		t.btn0.performClick();
		// Submitting the form replaces it with a confirm screen, and that screen's btn0 sends the
		// request; it is returned so the caller can read the outcome and finish it.
		TransactionConfirm c = (TransactionConfirm) host.waitFor(TransactionConfirm.class, WAIT);
		c.btn0.performClick();
		return c;
	}

	@Test
	public void transfersBalanceQueryAndTheTransferLog() throws Exception {
		MainFrame home = loggedIn("13900000061");
		// The transfer of 1000 with the bank password succeeds, and the success text arrives as a
		// toast, not an alert.
		TransactionConfirm in = transfer(home, 56, R.string.BankAccountPWD, "135790", "1000");
		until(() -> home.getString(R.string.trans_confirm_trade_sucess).equals(ShadowToast.getTextOfLatestToast()));
		// Finishing the confirm screen brings home back on top, which the next gridItemReact call
		// needs.
		in.finish();
		host.waitFor(MainFrame.class, WAIT);
		// 999999 is more than the funds available, so the server refuses and the screen shows the
		// reason in an alert.
		TransactionConfirm out = transfer(home, 57, R.string.TranctionPWD, "123456", "999999");
		assertEquals("可取资金不足", alert());
		out.finish();
		host.waitFor(MainFrame.class, WAIT);

		home.gridItemReact(3, 58);
		BankBalanceQuery q = (BankBalanceQuery) host.waitFor(BankBalanceQuery.class, WAIT);
		// The password line becomes visible only once the page has loaded, so typing before that
		// could be lost.
		until(() -> q.pwdLine.getVisibility() == android.view.View.VISIBLE);
		q.m_txtPWD.setText("135790");
		q.btn0.performClick();
		// The balance reply carries a serial number message rather than a plain figure.
		assertTrue(alert().startsWith("流水号为"));
		host.waitFor(MainFrame.class, WAIT);

		home.gridItemReact(3, 59);
		TransactionQuery log = (TransactionQuery) host.waitFor(TransactionQuery.class, WAIT);
		// The header text shows the log's columns have been laid out; until then recList may still
		// be empty.
		until(() -> "流水号".equals(log.field0.getText().toString()));
		assertEquals(2, log.recList.size());
		log.finish();
		host.waitFor(MainFrame.class, WAIT);

		// another customer's login lists that customer's banks
		loginAsSecondCustomer(home);
		home.gridItemReact(3, 56);
		BankTransfer t = (BankTransfer) host.waitFor(BankTransfer.class, WAIT);
		until(() -> t.bankNames.size() > 0);
		// The list holds only the second customer's one bank, so bank names are reloaded on each
		// login and not kept from the first customer.
		assertEquals(java.util.Arrays.asList("招商银行"), t.bankNames);
	}

	/** Customer 10000003 (centre 3101, account 12345678) has a password with "&" and no transfer bank. */
	@Test
	public void passwordWithAmpersandLogsInAndOrdersAndATransferWithoutBankIsRefused() throws Exception {
		// Fixes the current time through a system property before login; the buy order at the end
		// of this test is placed at that time.
		System.setProperty("standin.now", "2026-12-15T10:30");
		centre = "3101";
		// '&' separates parameters in request strings, so a password containing it would end its
		// parameter early; logging in shows that the password survives request building.
		MainFrame home = loggedIn("13900000064", "12345678", "147&258");
		home.gridItemReact(3, 56);
		BankTransfer t = (BankTransfer) host.waitFor(BankTransfer.class, WAIT);
		// The refusal alert comes as soon as the page opens, before any input.
		assertEquals("该账户未开通转账银行，不能转账", alert());
		t.password.setText("147&258");
		t.amount.setText("100");
		t.btn0.performClick();
		// Submitting anyway gives the same text as a toast, so the button checks for a bank again
		// rather than relying on the alert.
		assertEquals("该账户未开通转账银行，不能转账", ShadowToast.getTextOfLatestToast());
		t.finish();
		host.waitFor(MainFrame.class, WAIT);
		home.gridItemReact(3, 286);
		StockTrading buy = (StockTrading) host.waitFor(StockTrading.class, WAIT);
		buy.stockCode.setText("600000");
		// quoteMethodVal is set once the quote for the code arrives, and strPrice then holds the
		// quoted price used as the order price.
		until(() -> buy.quoteMethodVal != null);
		buy.price.setText(buy.strPrice);
		submit100(buy);
	}

	/** The shares 100/19 gives for policy with params, for the issues picked, through the subscription screens. */
	String shares(ApplyNewStock issues, int policy, String... params) throws Exception {
		// The picker dialog opens with whatever issues were checked before the call, and its
		// positive button confirms them.
		issues.btn1.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		SubscribeNewStock s = (SubscribeNewStock) host.waitFor(SubscribeNewStock.class, WAIT);
		// The form needs both the issue records and the money figure before a policy can be
		// chosen.
		until(() -> s.m_rs != null && s.m_money != null);
		// Calling onItemSelected with policy as the position chooses the policy directly, without
		// a touch on the spinner.
		s.onItemSelected(null, null, policy, policy);
		for (int i = 0; i < params.length; i++)
			s.inputs.get(i).setText(params[i]);
		s.btn0.performClick();
		SubscribeNewStkConfirm c = (SubscribeNewStkConfirm) host.waitFor(SubscribeNewStkConfirm.class, WAIT);
		// nums is read only in state firstOK, when the screen has the share count of each picked
		// issue in pick order.
		until(() -> c.m_state == SubscribeNewStkConfirm.firstOK);
		return String.join(",", c.nums);
	}

	@Test
	public void newIssuesSubscribeByPolicyAndShowNumbersAndLotsWon() throws Exception {
		MainFrame home = loggedIn("13900000062");
		home.gridItemReact(3, 61);
		ApplyNewStock issues = (ApplyNewStock) host.waitFor(ApplyNewStock.class, WAIT);
		// Four issues are listed, and two of them can be subscribed today.
		until(() -> issues.recList.size() == 4);
		assertEquals(2, issues.applyableStk.size());

		// both of today's issues, picked once: the dialog keeps its checks
		issues.btn1.performClick();
		ListView pick = ShadowAlertDialog.getLatestAlertDialog().getListView();
		pick.performItemClick(pick.getAdapter().getView(0, null, pick), 0, 0);
		pick.performItemClick(pick.getAdapter().getView(1, null, pick), 1, 1);
		// Policy 0 turns the entered 5600 and 2300 into 5000 and 2000 shares.
		assertEquals("5000,2000", shares(issues, 0, "5600", "2300"));
		SubscribeNewStkConfirm confirm = (SubscribeNewStkConfirm) host.top();
		confirm.btn0.performClick();
		String result = alert();
		// The submit result names both issue codes, one for each subscription sent.
		assertTrue(result, result.contains("780001") && result.contains("002888"));
		host.waitFor(ApplyNewStock.class, WAIT);

		// the news of the issues picked
		issues.btn0.performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		NewsView news = (NewsView) host.waitFor(NewsView.class, WAIT);
		until(() -> news.textView.getText().length() > 0);
		String shown = news.textView.getText().toString();
		// Only the news of the picked issues is shown; the general article is left out.
		assertTrue(shown.contains("本周新股申购安排") && shown.contains("新股发行公告摘要"));
		assertFalse(shown.contains("新股申购常识"));
		news.finish();
		host.waitFor(ApplyNewStock.class, WAIT);

		issues.btn0.performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		CommonTradeQuery orders = (CommonTradeQuery) host.waitFor(CommonTradeQuery.class, WAIT);
		// Two subscription rows are expected, one for each issue ordered above.
		until(() -> kind(orders, "申购") == 2);
		orders.finish();
		host.waitFor(ApplyNewStock.class, WAIT);

		// Both ends of the date range are today, so the numbers query covers only the
		// subscriptions of this test.
		String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
		issues.btn0.performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		DateRangePicker dates = (DateRangePicker) host.waitFor(DateRangePicker.class, WAIT);
		((EditText) dates.findViewById(R.id.date_range_start_date)).setText(today);
		((EditText) dates.findViewById(R.id.date_range_end_date)).setText(today);
		dates.findViewById(R.id.date_range_confirm).performClick();
		TradeHisQuery numbers = (TradeHisQuery) host.waitFor(TradeHisQuery.class, WAIT);
		until(() -> numbers.recList.size() == 2);
	}

	@Test
	public void warrantExerciseBecomesAnOrder() throws Exception {
		MainFrame home = loggedIn("13900000063");
		home.gridItemReact(3, 62);
		PreWarrant w = (PreWarrant) host.waitFor(PreWarrant.class, WAIT);
		w.preWarrantCodeText.setText("580026");
		// Typing a code starts a lookup; the price and available amount fill in when the reply
		// comes.
		until(() -> "19.00".equals(w.priceText.getText().toString()));
		assertEquals("10000", w.avialableNumText.getText().toString());
		// a code without a warrant keeps no price of the last one to order at
		w.preWarrantCodeText.setText("580099");
		assertEquals("无此权证数据", alert());
		w.preWarrantNumText.setText("1000");
		w.btn0.performClick();
		assertEquals("委托数据错误！", ShadowToast.getTextOfLatestToast());
		w.preWarrantCodeText.setText("580026");
		until(() -> "19.00".equals(w.priceText.getText().toString()));
		w.preWarrantNumText.setText("1000");
		w.btn0.performClick();
		PreWarrantConfirm c = (PreWarrantConfirm) host.waitFor(PreWarrantConfirm.class, WAIT);
		c.btn0.performClick();
		assertEquals("委托已提交，请在当日委托中查询", alert());
		host.waitFor(MainFrame.class, WAIT);

		home.gridItemReact(3, 746);
		CommonTradeQuery orders = (CommonTradeQuery) host.waitFor(CommonTradeQuery.class, WAIT);
		// The exercise submitted above shows up as one exercise row in the order list.
		until(() -> kind(orders, "行权") == 1);
	}
}
