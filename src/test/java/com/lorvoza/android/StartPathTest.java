package com.lorvoza.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvoza.android.system.SysParameter;
import com.lorvoza.android.system.SystemHUB;
import com.lorvoza.android.ui.ListMenu;
import com.lorvoza.android.ui.LorvozaLogon;
import com.lorvoza.android.ui.Register;
import com.lorvoza.android.utils.Constants;
import com.talvirex.enotree.ENOTreeNode;
import com.talvirex.kjava.system.WebCol;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** The start path: logon, registration, the home grid, its sub-menus and exit, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StartPathTest {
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

	@Test
	public void firstStartRegistersAndReachesTheHomeGrid() throws Exception {
		MainFrame home = registerToHome(host, "13912345678");
		assertEquals("13912345678", SystemHUB.getParameter().getRecord(19));
		assertEquals(6, SystemHUB.getParameter().getRecord(20).length());
		GridView grid = (GridView) home.findViewById(R.id.mainGridView);
		assertEquals(9, grid.getAdapter().getCount());
		assertEquals("个股资讯", names(SystemHUB.m_colTree.getRootNode())[1]);
		assertEquals("个股资讯", ((TextView) ((android.view.ViewGroup) grid.getChildAt(1)).getChildAt(1)).getText().toString());
	}

	@Test
	public void laterStartLogsOnStraightToTheHomeGridAndExitEndsTheApp() throws Exception {
		MainFrame home = registerToHome(host, "13912345679");
		home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		host.step();
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(exit.isShowing());
		exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.waitFor(null, WAIT);
		assertTrue(Constants.isExitApp);
		assertNull(SystemHUB.m_session);

		host.launch(LorvozaLogon.class);
		long end = System.currentTimeMillis() + WAIT;
		while (!(host.top() instanceof MainFrame) && System.currentTimeMillis() < end) {
			host.step();
			assertFalse("a registered start must not ask to register", host.top() instanceof Register);
			Thread.sleep(20);
		}
		assertTrue(host.describe(), host.top() instanceof MainFrame);
		assertNotEquals(null, SystemHUB.m_session);
	}

	@Test
	public void gridItemOpensItsSubMenuAndSubMenuItemsOpenTheirPages() throws Exception {
		MainFrame home = registerToHome(host, "13912345670");
		GridView grid = (GridView) home.findViewById(R.id.mainGridView);
		grid.performItemClick(grid.getChildAt(7), 7, grid.getAdapter().getItemId(7));
		ListMenu menu = (ListMenu) host.waitFor(ListMenu.class, WAIT);
		ListView list = menu.listView;
		ENOTreeNode service = (ENOTreeNode) grid.getChildAt(7).getTag();
		assertEquals("客户服务", ((WebCol) service.obj).m_strWCName);
		String[] items = names(service);
		assertEquals(items.length, list.getAdapter().getCount());
		int version = java.util.Arrays.asList(items).indexOf("版本信息");
		list.performItemClick(null, version, version);
		assertEquals("当前版本号:3.6.2.0.0.1", ShadowToast.getTextOfLatestToast());
	}
}
