/*
 * Exercises the system options screen, the parameter preferences and the traffic counter. It
 * checks each control against the numbered SysParameter record it writes, read back through
 * record. The options test ends by clearing the registration and exiting, then relaunches to show
 * that the register screen comes back. The traffic test sends exchanges through
 * ProtocolTest.Exchange and compares how much record 22 grows with compression off and on.
 */
package com.lorvoza.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.lorvoza.android.system.SystemHUB;
import com.lorvoza.android.ui.LorvozaLogon;
import com.lorvoza.android.ui.NetworkTraffic;
import com.lorvoza.android.ui.Preferences;
import com.lorvoza.android.ui.Register;
import com.lorvoza.android.ui.SysPreferences;
import com.talvirex.protocol.ENOBodyCodec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The settings screens and the traffic counter. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends StandInTest {
	static String record(int n) {
		return SystemHUB.getParameter().getRecord(n);
	}

	@Test
	public void optionsEditTheirRecordsAndClearTheRegistration() throws Exception {
		MainFrame home = registerToHome(host, "13900000031");
		// Record 21 starts with needDJ=false, so the checkbox below can be seen changing just that
		// flag while market=1 stays.
		SystemHUB.getParameter().saveRecord(21, "&needDJ=false&market=1");
		home.gridItemReact(7, 126);
		SysPreferences s = (SysPreferences) host.waitFor(SysPreferences.class, WAIT);
		// The current server shown is the address that the base class stored before launch.
		assertEquals("127.0.0.1", ((TextView) s.findViewById(R.id.tvCurSerIP)).getText().toString());

		s.findViewById(R.id.lLayoutTextSize).performClick();
		AlertDialog size = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(s.getString(R.string.text_size_choice), shadowOf(size).getTitle().toString());
		// Choosing item 2 stores its index, "2", in record 17.
		shadowOf(size).clickOnItem(2);
		assertEquals("2", record(17));

		((CheckBox) s.findViewById(R.id.cbLayoutMoreOrLess)).setChecked(true);
		((CheckBox) s.findViewById(R.id.cbLayoutNeedDJ)).setChecked(true);
		CheckBox refresh = (CheckBox) s.findViewById(R.id.cbLayoutFresh);
		// The first two boxes set record 26 to "1" and needDJ=true in record 21. Unchecking
		// refresh writes "0" to record 11 and hides the interval row.
		refresh.setChecked(false);
		assertEquals("1", record(26));
		assertEquals("&needDJ=true&market=1", record(21));
		assertEquals("0", record(11));
		assertEquals(View.GONE, s.findViewById(R.id.lLayoutFresh).getVisibility());
		refresh.setChecked(true);
		// The interval row is usable again only once refresh is re-checked.
		s.findViewById(R.id.lLayoutFresh).performClick();
		AlertDialog interval = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) interval.findViewById(R.id.alert_et)).setText("9");
		interval.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// 9 is below the minimum, so record 12 gets 10 instead. The toast appears only after
		// host.step runs the looper.
		assertEquals("10", record(12));
		host.step();
		assertEquals("刷新间隔至少10秒！", ShadowToast.getTextOfLatestToast());
		s.findViewById(R.id.lLayoutFresh).performClick();
		interval = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) interval.findViewById(R.id.alert_et)).setText("30");
		interval.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.step();
		assertEquals("30", record(12));

		s.findViewById(R.id.lLayoutReg).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.step();
		// Confirming the registration clearance empties records 19 and 20.
		assertEquals("", record(19));
		assertEquals("", record(20));

		s.finish();
		((MainFrame) host.waitFor(MainFrame.class, WAIT)).btn3.performClick();
		// Confirming exit from home's btn3 should leave no screen, as waitFor(null) expects. A
		// fresh launch then lands on Register, because the registration is gone.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.waitFor(null, WAIT);
		host.launch(LorvozaLogon.class);
		host.waitFor(Register.class, WAIT);
	}

	@Test
	public void parameterSettingsRejectAShortInterval() throws Exception {
		MainFrame home = registerToHome(host, "13900000032");
		home.gridItemReact(7, 127);
		Preferences p = (Preferences) host.waitFor(Preferences.class, WAIT);
		assertEquals(p.getString(R.string.sysparam), ((TextView) p.findViewById(R.id.main_title_text)).getText().toString());
		// A value under 10, or a non-number, is refused with false and leaves record 12 at 10.
		assertFalse(p.onPreferenceChange(p.refreshInterval, "9"));
		assertFalse(p.onPreferenceChange(p.refreshInterval, "abc"));
		assertEquals("10", record(12));
		assertTrue(p.onPreferenceChange(p.refreshInterval, "20"));
		assertEquals("20", record(12));
		assertTrue(p.onPreferenceChange(p.textSize, "1"));
		assertEquals("1", record(17));
		// netCompress takes a Boolean and stores it in record 26 as "1".
		assertTrue(p.onPreferenceChange(p.netCompress, Boolean.TRUE));
		assertEquals("1", record(26));
	}

	@Test
	public void trafficCounterCountsEachRequestAndResets() throws Exception {
		MainFrame home = registerToHome(host, "13900000033");
		// Record 22, the byte count, is already above zero from the requests made during
		// registration.
		long before = Long.parseLong(record(22));
		assertTrue(before > 0);
		// the request and the reply as the network carried them, more than the reply's data
		ProtocolTest.Exchange x = new ProtocolTest.Exchange("&curver=&lastver=").send(100, 2, ENOBodyCodec.ENCRYPT_BLOWFISH);
		long plain = Long.parseLong(record(22)) - before;
		assertTrue(plain > SystemHUB.getCommServ().m_strCmd.length() + x.data.length);
		// the same reply compressed counts less
		SystemHUB.getParameter().saveRecord(26, "1");
		// Waiting for the comm service to be idle keeps any late count from the first exchange out
		// of the new baseline.
		until(() -> !SystemHUB.getCommServ().getIsWorking());
		long compressed = Long.parseLong(record(22));
		new ProtocolTest.Exchange("&curver=&lastver=").send(100, 2, ENOBodyCodec.ENCRYPT_BLOWFISH);
		assertTrue(Long.parseLong(record(22)) - compressed < plain);

		home.gridItemReact(7, 128);
		NetworkTraffic t = (NetworkTraffic) host.waitFor(NetworkTraffic.class, WAIT);
		assertEquals(record(22), t.curNetworkTraffic.getText().toString());
		t.findViewById(R.id.btn1).performClick();
		// The reset button sets both the shown count and record 22 to "0", and record 23 is
		// filled.
		assertEquals("0", t.curNetworkTraffic.getText().toString());
		assertEquals("0", record(22));
		assertFalse(record(23).isEmpty());
	}
}
