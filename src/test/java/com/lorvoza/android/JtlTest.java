package com.lorvoza.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.lorvoza.android.ui.FundOperationConfirm;
import com.lorvoza.android.ui.FundTrade;
import com.lorvoza.android.ui.GoldenFinancingProductQuery;
import com.lorvoza.android.ui.JTLBuy;
import com.lorvoza.android.ui.JTLConfirm;
import com.lorvoza.android.ui.JTLProductQuery;
import com.lorvoza.android.ui.JTLTerminate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** JTL products and golden financing of customer 10000001 (holds 200 units of JTL 880028). */
@RunWith(RobolectricTestRunner.class)
public class JtlTest extends StandInTest {
	@Test
	public void productsBuyAndTerminate() throws Exception {
		MainFrame home = loggedIn("13900000081");
		home.gridItemReact(6, 110);
		JTLProductQuery products = (JTLProductQuery) host.waitFor(JTLProductQuery.class, WAIT);
		// The product list arrives with a server reply, so btn0 is clicked only once there is a
		// row to act on.
		until(() -> products.recList.size() > 0);
		products.btn0.performClick();
		// btn0 brings up an item-choice alert, and item 0 is the one that leads on to JTLBuy.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		JTLBuy buy = (JTLBuy) host.waitFor(JTLBuy.class, WAIT);
		// Waits for the lookup of the chosen product, so that code holds a real code to put back
		// after the bad one is tried.
		until(() -> buy.stockName.getText().length() > 0 && buy.marketId != null);
		String code = buy.stockCode.getText().toString();
		buy.commission.setText("10");
		// no order for a code without a product
		buy.stockCode.setText("999999");
		// An unknown code brings an alert instead of a product name.
		assertEquals("无此证券数据", alert());
		buy.btn0.performClick();
		// With the lookup failed, the order is refused at once by a toast and JTLConfirm never
		// opens.
		assertEquals("委托数据错误！", ShadowToast.getTextOfLatestToast());
		buy.stockCode.setText(code);
		until(() -> buy.marketId != null);
		buy.btn0.performClick();
		((JTLConfirm) host.waitFor(JTLConfirm.class, WAIT)).btn0.performClick();
		assertTrue(alert().startsWith("买入已提交"));
		// Finishing the list lets Host.step pop it and resume MainFrame, so home is on top again
		// for the next grid item.
		host.waitFor(JTLProductQuery.class, WAIT).finish();
		host.waitFor(MainFrame.class, WAIT);

		home.gridItemReact(6, 112);
		JTLTerminate held = (JTLTerminate) host.waitFor(JTLTerminate.class, WAIT);
		until(() -> held.recList.size() > 0);
		// Calls the list's click handler directly with only the position, so row 0 is chosen
		// without a rendered row view.
		held.onItemClick(null, null, 0, 0);
		JTLConfirm end = (JTLConfirm) host.waitFor(JTLConfirm.class, WAIT);
		end.btn0.performClick();
		assertTrue(alert().startsWith("提前终止已提交"));
	}

	@Test
	public void goldenFinancingTakesWholeThousandsAndWarnsFirst() throws Exception {
		MainFrame home = loggedIn("13900000082");
		home.gridItemReact(6, 113);
		GoldenFinancingProductQuery products = (GoldenFinancingProductQuery) host.waitFor(GoldenFinancingProductQuery.class, WAIT);
		until(() -> products.recList.size() > 0);
		products.onItemClick(null, null, 0, 0);
		// Item 2 of the row's menu opens FundTrade in golden financing mode, which the next
		// assertion checks.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		FundTrade t = (FundTrade) host.waitFor(FundTrade.class, WAIT);
		assertTrue(t.isGoldenFinancing);
		t.fundCodeText.setText("930001");
		// The fund name fills once the code's lookup answers, and the sum is entered only after
		// that.
		until(() -> t.fundNameText.getText().length() > 0);
		// 1500 is not a multiple of 1000, so the form answers with an alert before any request
		// goes out.
		t.sumText.setText("1500");
		t.btn0.performClick();
		assertTrue(shadowOf(host.waitForAlert(WAIT)).getMessage().toString().contains("1000的倍数"));
		// Dismissed so that the next waitForAlert does not return this same dialog, which would
		// still be showing.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		t.sumText.setText("2000");
		t.btn0.performClick();
		AlertDialog warning = host.waitForAlert(WAIT);
		// 2000 passes the check, and a warning titled 说明 comes before the order.
		assertTrue(shadowOf(warning).getTitle().toString().equals("说明"));
		// Only accepting the warning leads on to the confirm screen.
		warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		FundOperationConfirm c = (FundOperationConfirm) host.waitFor(FundOperationConfirm.class, WAIT);
		assertTrue(c.m_strReqUrl.startsWith("tc_mfuncno=500&tc_sfuncno=35&"));
	}
}
