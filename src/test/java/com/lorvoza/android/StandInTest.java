package com.lorvoza.android;

import android.widget.EditText;

import com.lorvoza.android.system.SysParameter;
import com.lorvoza.android.ui.LorvozaLogon;
import com.lorvoza.android.ui.Register;
import com.talvirex.enotree.ENOTreeNode;
import com.talvirex.kjava.system.WebCol;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import standin.StandInServer;

/** Runs the stand-in server in-process on a free port and points the app at it. */
public abstract class StandInTest {
	static final long WAIT = 20000;
	static StandInServer server;
	Host host = new Host();

	@BeforeClass
	public static void startServer() throws Exception {
		server = StandInServer.start(0);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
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
}
