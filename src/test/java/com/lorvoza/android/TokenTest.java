/*
 * Tests the phone token: applying for it from the customer-service screens, showing codes and
 * sending a code at trade login. tokenScreen and apply drive the screens in the order the app
 * needs, so a test can build on them. counter reads the token counter stored on the phone for the
 * fund account. Each shown or sent code advances that counter by one, and the tests compare it
 * against exact numbers after each step.
 */
package com.lorvoza.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.View;

import com.lorvoza.android.system.SystemHUB;
import com.lorvoza.android.ui.ApplyDynCode;
import com.lorvoza.android.ui.CustomerService;
import com.lorvoza.android.ui.DynamicCode;
import com.lorvoza.android.ui.LorvozaLogon;
import com.lorvoza.android.ui.TradeLogin;
import com.lorvoza.android.utils.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.RecordSet;
import standin.Reply;

/** The phone token of customer 10000001 (fund account 110100001234). */
@RunWith(RobolectricTestRunner.class)
public class TokenTest extends StandInTest {
	static final String FUND = "110100001234";

	/** Opens the token screen from customer service once its usage text is loaded. */
	DynamicCode tokenScreen(MainFrame home) throws Exception {
		// Reaches the token screen through the customer-service page; waiting for
		// dynCodeInstructions keeps later clicks from racing the load of the usage text.
		home.gridItemReact(7, 120);
		CustomerService cs = (CustomerService) host.waitFor(CustomerService.class, WAIT);
		cs.findViewById(R.id.cs_get_mobile_pass).performClick();
		DynamicCode dc = (DynamicCode) host.waitFor(DynamicCode.class, WAIT);
		until(() -> Constants.dynCodeInstructions.length() > 0);
		return dc;
	}

	/** Applies for the token of account (1234 or the whole fund account) from the token screen and returns home. */
	void apply(MainFrame home, String account) throws Exception {
		tokenScreen(home).btn0.performClick();
		ApplyDynCode a = (ApplyDynCode) host.waitFor(ApplyDynCode.class, WAIT);
		// The intro dialog must be accepted and the terms box checked before the apply button is
		// pressed.
		AlertDialog intro = host.waitForAlert(WAIT);
		intro.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.step();
		a.dialog.findViewById(R.id.subscribe_accepted).performClick();
		a.dialog.findViewById(R.id.subscribe_apply_btn).performClick();
		// The centre is only chosen once m_nStatus reaches 2.
		until(() -> a.m_nStatus == 2);
		chooseCentre(a.selectedCtrList, a.salesCtr);
		a.accountType.setSelection(0);
		a.account.setText(account);
		a.pwd.setText("123456");
		a.btn1.performClick();
		assertEquals(a.getString(R.string.create_dynacode_success), alert());
		// Closing customer service returns to home, so the next call starts from MainFrame.
		host.waitFor(CustomerService.class, WAIT).finish();
		host.waitFor(MainFrame.class, WAIT);
	}

	int counter() {
		Cursor c = SystemHUB.getParameter().getAccSeedFactor(FUND);
		// Column 2 of the seed row is the counter; with no seed row the result is 0.
		return c == null ? 0 : c.getInt(2);
	}

	@Test
	public void logonTokenButtonOpensTheTokenScreen() throws Exception {
		LorvozaLogon logon = (LorvozaLogon) host.launch(LorvozaLogon.class);
		logon.btn0.performClick();
		DynamicCode dc = (DynamicCode) host.waitFor(DynamicCode.class, WAIT);
		// Without an applied token, btn2 is disabled.
		assertFalse(dc.btn2.isEnabled());
	}

	@Test
	public void applyThenEachShownCodeStepsTheCounter() throws Exception {
		MainFrame home = registerToHome(host, "13900000091");
		apply(home, "1234");
		// Applying leaves the counter at 1; each of the two confirmed codes adds one, ending at 3,
		// and the codes differ because their counters do.
		assertEquals(1, counter());
		DynamicCode dc = tokenScreen(home);
		String[] codes = new String[2];
		for (int i = 0; i < 2; i++) {
			dc.btn2.performClick();
			AlertDialog confirm = host.waitForAlert(WAIT);
			confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			host.step();
			codes[i] = dc.infoText.getText().toString();
			assertTrue(codes[i], codes[i].matches("[0-9]{6}"));
		}
		assertNotEquals(codes[0], codes[1]);
		assertEquals(3, counter());
	}

	@Test
	public void applyWithTheWholeFundAccountWhenNoCentresCame() throws Throwable {
		MainFrame home = registerToHome(host, "13900000093");
		// While the server answers 501/17 with the error record, no centre is offered and the
		// application uses the whole fund account.
		whileAnswering(501, 17, Reply.ok(RecordSet.error("暂无营业部")), () -> apply(home, FUND));
		assertEquals(1, counter());
	}

	@Test
	public void tradeLoginSendsTheCodeAndAReusedCodeIsRefusedAndClearsTheSeed() throws Exception {
		MainFrame home = registerToHome(host, "13900000092");
		apply(home, "1234");
		home.gridItemReact(3, 50);
		TradeLogin t = tradeLoginForm();
		t.account.setText("1234");
		// Calling the focus listener directly makes the form look up account 1234; with a token
		// applied, the key field is disabled and the code field shown.
		t.account.getOnFocusChangeListener().onFocusChange(t.account, false);
		assertFalse(t.key.isEnabled());
		assertEquals(View.VISIBLE, t.dynCodeTxt.getVisibility());
		login("1234", "123456", false);
		host.waitFor(MainFrame.class, WAIT);
		assertTrue(SystemHUB.isTradeLogin());
		// The login's code moves the counter from 1 to 2.
		assertEquals(2, counter());

		SystemHUB.setTradeLoginRes(null);
		// Winding the stored factor back to 1 makes the next login send an already-used code; the
		// refusal mentions 令牌, leaves no trade login and deletes the seed row, so getAccSeedFactor
		// returns null.
		SystemHUB.getParameter().saveDynCodFactor("10000001", 1);
		home.gridItemReact(3, 50);
		login("1234", "123456", false);
		assertTrue(alert().contains("令牌"));
		assertFalse(SystemHUB.isTradeLogin());
		assertNull(SystemHUB.getParameter().getAccSeedFactor(FUND));
	}
}
