/*
 * Drives the fund screens of group 4 of the home grid through Robolectric: purchase, redemption,
 * conversion, cancel, paged lists, rankings, my funds, the dividend method and account opening.
 * Each test logs in or registers, opens a screen with gridItemReact, waits with until for its
 * data, acts on its views, and reads alerts, request strings or table cells. order, scrolled and
 * cell are shared helpers; one test also replaces a server handler for a while to delay a reply.
 */
package com.lorvoza.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;

import com.lorvoza.android.system.SystemHUB;
import com.lorvoza.android.ui.CommonTradeQuery;
import com.lorvoza.android.ui.DividendSetting;
import com.lorvoza.android.ui.FundCancel;
import com.lorvoza.android.ui.FundOperationConfirm;
import com.lorvoza.android.ui.FundQuery;
import com.lorvoza.android.ui.FundRankParam;
import com.lorvoza.android.ui.FundRanking;
import com.lorvoza.android.ui.FundRedemption;
import com.lorvoza.android.ui.FundSelected;
import com.lorvoza.android.ui.FundTrade;
import com.lorvoza.android.ui.FundTradeQuery;
import com.lorvoza.android.ui.FundTransfer;
import com.lorvoza.android.ui.OpenFundAccount;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.Handler;

/** The fund screens of customer 10000001 (risk tolerance 3; holds 160105, 110011, 519068, 930001). */
@RunWith(RobolectricTestRunner.class)
public class FundTest extends StandInTest {
	/** Fills the subscribe/purchase form on top with code and amount and opens the confirm screen. */
	FundOperationConfirm order(String code, String amount) throws Exception {
		// The name field fills only after the fund code lookup answers, so the amount is typed
		// after that.
		FundTrade t = (FundTrade) host.waitFor(FundTrade.class, WAIT);
		t.fundCodeText.setText(code);
		until(() -> t.fundNameText.getText().length() > 0);
		t.sumText.setText(amount);
		t.btn0.performClick();
		return (FundOperationConfirm) host.waitFor(FundOperationConfirm.class, WAIT);
	}

	/** A list scrolled to show rows first to last, as the scroll events report it. */
	static AbsListView scrolled(Context context, final int first, final int last) {
		// Overriding the visible positions lets onScrollStateChanged see any scroll range without
		// a real layout or scroll.
		return new ListView(context) {
			public int getFirstVisiblePosition() {
				return first;
			}

			public int getLastVisiblePosition() {
				return last;
			}
		};
	}

	/** The value of column field in row of a table screen. */
	static String cell(CommonTradeQuery table, int row, String field) {
		// Each table cell is a map whose "value" entry is the shown text.
		return (String) ((Map<?, ?>) table.recList.get(row).get(field)).get("value");
	}

	@Test
	public void purchaseOfARiskierFundAsksAndResendsAccepted() throws Exception {
		MainFrame home = loggedIn("13900000071");
		home.gridItemReact(4, 78);
		// a code without a fund clears the fund looked up before
		FundTrade t = (FundTrade) host.waitFor(FundTrade.class, WAIT);
		t.fundCodeText.setText("160105");
		until(() -> t.fundNameText.getText().length() > 0);
		// An unknown code clears the fund name looked up for 160105.
		t.fundCodeText.setText("999999");
		assertEquals("无此基金数据", alert());
		assertEquals("", t.fundNameText.getText().toString());
		FundOperationConfirm c = order("110011", "10000");
		// The confirm screen's request names main function 500 and sub-function 35.
		assertTrue(c.m_strReqUrl, c.m_strReqUrl.startsWith("tc_mfuncno=500&tc_sfuncno=35&"));
		c.btn0.performClick();
		// The fund's risk is above the customer's tolerance, so the server asks for confirmation
		// before accepting.
		AlertDialog risk = host.waitForAlert(WAIT);
		assertTrue(shadowOf(risk).getMessage().toString().contains("风险承受能力"));
		risk.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// step runs the pending work, so the request sent again after acceptance is answered.
		host.step();
		assertTrue(alert().startsWith("申购已提交"));
		// A new build of the request has no chkriskflag=1, so the acceptance is not kept for later
		// orders.
		assertFalse(((String) c.buildRequestData()).contains("chkriskflag=1"));
		host.waitFor(MainFrame.class, WAIT);
	}

	@Test
	public void redemptionAboveTheHeldSharesIsRefused() throws Exception {
		MainFrame home = loggedIn("13900000072");
		home.gridItemReact(4, 79);
		FundRedemption r = (FundRedemption) host.waitFor(FundRedemption.class, WAIT);
		// The spinner adapter appears only after the holdings list has loaded.
		until(() -> r.fundCodes.contains("160105") && r.fundNameSpinner.getAdapter() != null);
		r.onFundItemClick(r.fundCodes.indexOf("160105"));
		until(() -> "160105".equals(r.fundCodeText.getText().toString()) && r.avialableShareText.getText().length() > 0);
		// 999999 is more than the shares held, so the server refuses; the smaller amount after it
		// is accepted.
		r.redemptionText.setText("999999");
		r.btn0.performClick();
		((FundOperationConfirm) host.waitFor(FundOperationConfirm.class, WAIT)).btn0.performClick();
		assertEquals("可用份额不足", alert());
		r.redemptionText.setText("1000");
		r.btn0.performClick();
		((FundOperationConfirm) host.waitFor(FundOperationConfirm.class, WAIT)).btn0.performClick();
		assertTrue(alert().startsWith("赎回已提交"));
		host.waitFor(MainFrame.class, WAIT);
	}

	@Test
	public void conversionAndCancelOfAPendingOrder() throws Exception {
		MainFrame home = loggedIn("13900000073");
		home.gridItemReact(4, 80);
		FundTransfer t = (FundTransfer) host.waitFor(FundTransfer.class, WAIT);
		until(() -> t.fundCodes.contains("160105") && t.fundNameOutSpinner.getAdapter() != null);
		// Setting the spinner and calling the item handler makes the screen take 160105 as the
		// fund to convert out of.
		t.fundNameOutSpinner.setSelection(t.fundCodes.indexOf("160105"));
		t.onFundItemClick(t.fundCodes.indexOf("160105"));
		t.fundCodeInText.setText("090003");
		until(() -> t.fundNameInText.getText().length() > 0);
		t.transferShareText.setText("1000");
		t.btn0.performClick();
		FundOperationConfirm c = (FundOperationConfirm) host.waitFor(FundOperationConfirm.class, WAIT);
		// The fund name of the target code, looked up after it was typed, goes into the request.
		assertTrue(c.m_strReqUrl.contains("&fundname=松岚积极配置混合&"));
		c.btn0.performClick();
		assertTrue(alert().startsWith("转换已提交"));
		host.waitFor(MainFrame.class, WAIT);

		home.gridItemReact(4, 81);
		FundCancel cancels = (FundCancel) host.waitFor(FundCancel.class, WAIT);
		until(() -> cancels.recList.size() > 0);
		int row = 0;
		// The conversion just submitted is a pending order for 160105; its row is found by code
		// and not by position.
		while (!"160105".equals(cell(cancels, row, "ofcode")))
			row++;
		cancels.onItemClick(null, null, row, row);
		((FundOperationConfirm) host.waitFor(FundOperationConfirm.class, WAIT)).btn0.performClick();
		assertTrue(alert().startsWith("撤单已提交"));
	}

	@Test
	public void fundListPagesForwardAndBackTwoPages() throws Exception {
		// These fund lists need no login, so registering is enough.
		MainFrame home = registerToHome(host, "13900000074");
		home.gridItemReact(4, 72);
		FundQuery companies = (FundQuery) host.waitFor(FundQuery.class, WAIT);
		until(() -> companies.list.getAdapter() != null && companies.list.getAdapter().getCount() > 0);
		companies.list.performItemClick(null, 0, 0);
		FundTradeQuery byCompany = (FundTradeQuery) host.waitFor(FundTradeQuery.class, WAIT);
		// The row picks a company, whose code 01 goes into sub-function 26's request.
		assertTrue(byCompany.m_strReqUrl.contains("tc_sfuncno=26") && byCompany.m_strReqUrl.contains("tacode=01"));
		byCompany.finish();
		host.waitFor(FundQuery.class, WAIT).finish();
		host.waitFor(MainFrame.class, WAIT);

		// the search form by name takes 刷新 and stays
		home.gridItemReact(4, 71);
		FundQuery byName = (FundQuery) host.waitFor(FundQuery.class, WAIT);
		byName.btn1.performClick();
		// The refresh is done once SystemHUB.RequestState reaches 2, and the form stays open after
		// it.
		until(() -> SystemHUB.RequestState == 2);
		host.waitFor(FundQuery.class, WAIT).finish();
		host.waitFor(MainFrame.class, WAIT);

		home.gridItemReact(4, 86);
		FundTradeQuery all = (FundTradeQuery) host.waitFor(FundTradeQuery.class, WAIT);
		until(() -> all.recList.size() > 0);
		// One page holds 20 rows.
		assertEquals(20, all.recList.size());
		// forward twice, back, forward and back twice: each page shows its own rows again
		String[] firsts = { cell(all, 0, "TradingCode"), null, null };
		int page = 0;
		// Pages go 0, 1, 2, 1, 2, 1, 0, so three slots for the first codes cover them all.
		for (int step : new int[] { 1, 1, -1, 1, -1, -1 }) {
			String before = cell(all, 0, "TradingCode");
			// Rows 12 to 19 visible reach the end of a 20-row page and load the next page; rows 0
			// to 7 reach the top and load the previous one.
			all.onScrollStateChanged(scrolled(all, step > 0 ? 12 : 0, step > 0 ? 19 : 7), AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
			// Waiting for the first code to change makes sure the new page has replaced the old.
			until(() -> all.recList.size() > 0 && !cell(all, 0, "TradingCode").equals(before));
			page += step;
			if (firsts[page] == null)
				firsts[page] = cell(all, 0, "TradingCode");
			// A page seen again must start with the same code as on its first visit.
			assertEquals(firsts[page], cell(all, 0, "TradingCode"));
			assertEquals(page, all.curPage);
		}
		assertEquals(0, all.curPage);
	}

	@Test
	public void rankingsRatingsAndMyFunds() throws Exception {
		MainFrame home = registerToHome(host, "13900000075");
		home.gridItemReact(4, 84);
		FundRanking ranking = (FundRanking) host.waitFor(FundRanking.class, WAIT);
		until(() -> ranking.recList.size() > 0);
		ranking.btn0.performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		host.waitFor(FundRankParam.class, WAIT).finish();
		host.waitFor(FundRanking.class, WAIT).finish();
		host.waitFor(MainFrame.class, WAIT);

		home.gridItemReact(4, 89);
		FundRanking rating = (FundRanking) host.waitFor(FundRanking.class, WAIT);
		// Item 89 opens the ranking screen in rating mode PJ.
		assertEquals(FundRanking.PJ, rating.m_nFrameType);
		until(() -> rating.recList.size() > 0);
		rating.finish();
		host.waitFor(MainFrame.class, WAIT);

		home.gridItemReact(4, 85);
		FundSelected mine = (FundSelected) host.waitFor(FundSelected.class, WAIT);
		mine.btn0.performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) input.findViewById(R.id.fund_code_input)).setText("160105");
		// Record 27 of the parameters holds the saved funds; with one fund added it is exactly
		// "160105".
		until(() -> "160105".equals(SystemHUB.getParameter().getRecord(27)) && mine.recList.size() == 1);
		mine.onItemClick(null, null, 0, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// Removing the only saved fund leaves record 27 empty.
		assertEquals("", SystemHUB.getParameter().getRecord(27));
	}

	@Test
	public void holdingsDividendMethodAndAccountOpening() throws Exception {
		MainFrame home = loggedIn("13900000076");
		home.gridItemReact(4, 88);
		CommonTradeQuery holdings = (CommonTradeQuery) host.waitFor(CommonTradeQuery.class, WAIT);
		until(() -> holdings.recList.size() >= 3);
		holdings.finish();
		host.waitFor(MainFrame.class, WAIT);

		// the net values arrive after the user has chosen a fund
		Handler table = server.handler(504, 24);
		CountDownLatch chosen = new CountDownLatch(1);
		// The replacement blocks for up to WAIT ms until the latch is released, so the net value
		// reply comes after the user has picked a fund.
		server.register(504, 24, req -> {
			chosen.await(WAIT, TimeUnit.MILLISECONDS);
			return table.handle(req);
		});
		home.gridItemReact(4, 82);
		DividendSetting d = (DividendSetting) host.waitFor(DividendSetting.class, WAIT);
		until(() -> d.fundCodeList.contains("110011") && d.fundNameSpinner.getAdapter() != null);
		String second = d.fundCodeList.get(1);
		d.fundNameSpinner.setSelection(1);
		// step lets the selection event run before the code field is checked.
		host.step();
		until(() -> second.equals(d.fundCodeText.getText().toString()));
		chosen.countDown();
		// The original handler goes back so that later requests of this test are not delayed.
		server.register(504, 24, table);
		until(() -> d.m_nState == DividendSetting.setReq);
		// The late reply must show the net value of the fund chosen now, not of the fund chosen
		// earlier.
		assertEquals(d.getNetValue(second), d.netValueText.getText().toString());
		d.fundNameSpinner.setSelection(d.fundCodeList.indexOf("110011"));
		host.step();
		until(() -> "110011".equals(d.fundCodeText.getText().toString()));
		d.methodSpinner.setSelection(1);
		d.btn0.performClick();
		String set = alert();
		assertTrue(set, set.startsWith("设置已提交"));
		d.finish();
		host.waitFor(MainFrame.class, WAIT);

		home.gridItemReact(4, 83);
		OpenFundAccount open = (OpenFundAccount) host.waitFor(OpenFundAccount.class, WAIT);
		until(() -> open.nameText.getText().length() > 0 && open.fundCompanySpinner.getAdapter() != null);
		// The spinner is set by company code, 04, not by position.
		open.fundCompanySpinner.setSelection(open.fundCompanyCodeList.indexOf("04"));
		open.contactNumText.setText("13900000076");
		open.contactAddText.setText("深圳市福田区松岚路88号");
		open.postCodeText.setText("518000");
		open.btn0.performClick();
		assertEquals("基金开户申请已提交，等待确认!", alert());
		open.finish();
		host.waitFor(MainFrame.class, WAIT);

		// another customer's login lists that customer's funds
		loginAsSecondCustomer(home);
		home.gridItemReact(4, 82);
		DividendSetting other = (DividendSetting) host.waitFor(DividendSetting.class, WAIT);
		until(() -> other.fundCodeList.contains("161017"));
		// The second customer's list has that customer's fund and not the first customer's, so the
		// list is reloaded on each login.
		assertFalse(other.fundCodeList.contains("160105"));
	}
}
