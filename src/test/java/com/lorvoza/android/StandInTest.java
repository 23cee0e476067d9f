package com.lorvoza.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Spinner;

import com.lorvoza.android.system.SysParameter;
import com.lorvoza.android.system.SystemHUB;
import com.lorvoza.android.ui.ListMenu;
import com.lorvoza.android.ui.LorvozaLogon;
import com.lorvoza.android.ui.Register;
import com.lorvoza.android.ui.StockTrading;
import com.lorvoza.android.ui.TradeConfirm;
import com.lorvoza.android.ui.TradeLogin;
import com.talvirex.enotree.ENOTreeNode;
import com.talvirex.kjava.system.WebCol;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.function.ThrowingRunnable;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.Handler;
import standin.Reply;
import standin.StandInServer;

/** Runs the stand-in server in-process on a free port and points the app at it. */
public abstract class StandInTest {
	static final long WAIT = 20000;
	static StandInServer server;
	Host host = new Host();
	/** The sales centre that the trade login chooses. */
	String centre = "1101";

	@BeforeClass
	public static void startServer() throws Exception {
		server = StandInServer.start(0);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/** Runs job while the stand-in answers function mfunc/sfunc with reply, then with its own answers again. */
	static void whileAnswering(int mfunc, int sfunc, Reply reply, ThrowingRunnable job) throws Throwable {
		Handler own = server.handler(mfunc, sfunc);
		server.register(mfunc, sfunc, req -> reply);
		try {
			job.run();
		} finally {
			server.register(mfunc, sfunc, own);
		}
	}

	/** Points the app at the stand-in before its first screen starts, as a user's settings would. */
	@Before
	public void pointAtStandIn() {
		SysParameter p = new SysParameter(RuntimeEnvironment.getApplication());
		p.saveRecord(1, "127.0.0.1");
		p.saveRecord(2, String.valueOf(server.port()));
		p.db.close();
	}

	/** A test may pin the stand-in's clock (standin.now); the next test gets the real time again. */
	@After
	public void freeClock() {
		System.clearProperty("standin.now");
	}

	/** Starts the app, registers mobile on the registration screen and returns the home grid. */
	static MainFrame registerToHome(Host host, String mobile) throws Exception {
		host.launch(LorvozaLogon.class);
		Register reg = (Register) host.waitFor(Register.class, WAIT);
		((EditText) reg.findViewById(R.id.regPhoneNum)).setText(mobile);
		reg.findViewById(R.id.regPointsBtn).performClick();
		return (MainFrame) host.waitFor(MainFrame.class, WAIT);
	}

	static String[] names(ENOTreeNode parent) {
		StringBuilder sb = new StringBuilder();
		for (ENOTreeNode p = parent.childNode; p != null; p = p.bortherNode)
			sb.append(((WebCol) p.obj).m_strWCName).append('\n');
		return sb.toString().split("\n");
	}

	/** Runs the app until cond holds. */
	void until(BooleanSupplier cond) throws Exception {
		long end = System.currentTimeMillis() + WAIT;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError(host.describe());
			host.step();
			Thread.sleep(20);
		}
	}

	/** Chooses the centre in spinner, which shows centres, the list the server sent. */
	void chooseCentre(List<Map<String, String>> centres, Spinner spinner) {
		for (int i = 0; i < centres.size(); i++)
			if (centre.equals(centres.get(i).get("c")))
				spinner.setSelection(i);
	}

	/** The trade login on top once its centre list has come from the server, with the centre chosen. */
	TradeLogin tradeLoginForm() throws Exception {
		TradeLogin t = (TradeLogin) host.waitFor(TradeLogin.class, WAIT);
		until(() -> t.m_nStatus == 2 && t.selectedCtrList.size() > 0);
		chooseCentre(t.selectedCtrList, t.salesCtr);
		return t;
	}

	/** Fills in and sends the trade login on top. */
	TradeLogin login(String account, String password, boolean save) throws Exception {
		TradeLogin t = tradeLoginForm();
		t.accountType.setSelection(0);
		t.account.setText(account);
		t.pwd.setText(password);
		t.saveAccount.setChecked(save);
		t.btn0.performClick();
		return t;
	}

	/** Clicks the item called name of the sub-menu list on top. */
	void clickItem(String name) throws Exception {
		ListMenu menu = (ListMenu) host.waitFor(ListMenu.class, WAIT);
		int i = Arrays.asList(names(SystemHUB.m_colTree.getTreeNode(menu.nUID))).indexOf(name);
		menu.listView.performItemClick(null, i, i);
	}

	/** The message of the alert that the screen on top shows next; OK closes it. */
	String alert() throws Exception {
		AlertDialog a = host.waitForAlert(WAIT);
		String msg = shadowOf(a).getMessage().toString();
		a.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.step();
		return msg;
	}

	/** Logs in again from home, without logging out, as customer 10000002 (centre 2101, account 5678). */
	void loginAsSecondCustomer(MainFrame home) throws Exception {
		SystemHUB.getParameter().saveRecord(15, ""); // no default centre: the login lists them all
		centre = "2101";
		home.gridItemReact(3, 50);
		login("5678", "888888", false);
		host.waitFor(MainFrame.class, WAIT);
		until(() -> !SystemHUB.getCommServ().getIsWorking()); // else the next screen's request is dropped
	}

	/** Orders 100 on the order form through TradeConfirm and checks that the order went in. */
	void submit100(StockTrading form) throws Exception {
		form.number.setText("100");
		form.btn0.performClick();
		((TradeConfirm) host.waitFor(TradeConfirm.class, WAIT)).btn0.performClick();
		String msg = alert();
		assertTrue(msg, msg.startsWith(form.getString(R.string.tc_submitted)));
	}

	MainFrame loggedIn(String mobile) throws Exception {
		return loggedIn(mobile, "1234", "123456");
	}

	/** Registers mobile and logs in to trade with account and password at the centre chosen. */
	MainFrame loggedIn(String mobile, String account, String password) throws Exception {
		MainFrame home = registerToHome(host, mobile);
		home.gridItemReact(3, 50);
		login(account, password, true);
		host.waitFor(MainFrame.class, WAIT);
		until(() -> !SystemHUB.getCommServ().getIsWorking()); // else the next screen's request is dropped
		assertTrue(SystemHUB.isTradeLogin());
		return home;
	}
}
