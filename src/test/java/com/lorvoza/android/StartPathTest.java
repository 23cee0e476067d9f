/*
 * Drives the app's start path through Robolectric against the server the tests run against, and
 * checks what each screen shows. Tests either register through registerToHome or launch
 * LorvozaLogon through host, the screen driver inherited from StandInTest. They move on with
 * host.step, waitFor and until rather than fixed delays, with WAIT as the time limit. Results are
 * read from static state of SystemHUB and Constants (the parameter store, the session, the column
 * tree, the exit flag). Most tests register under their own phone number.
 */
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
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvoza.android.param.DialogParam;
import com.lorvoza.android.system.SysParameter;
import com.lorvoza.android.system.SystemHUB;
import com.lorvoza.android.ui.ListMenu;
import com.lorvoza.android.ui.LorvozaLogon;
import com.lorvoza.android.ui.Register;
import com.lorvoza.android.ui.SysPreferences;
import com.lorvoza.android.utils.Constants;
import com.talvirex.enotree.ENOTreeNode;
import com.talvirex.kjava.system.WebCol;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The start path: logon, registration, the home grid, its sub-menus and exit, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StartPathTest extends StandInTest {
	@Test
	public void firstStartRegistersAndReachesTheHomeGrid() throws Exception {
		MainFrame home = registerToHome(host, "13912345678");
		// After registration, record 19 holds the phone number entered and record 20 holds a
		// six-character value.
		assertEquals("13912345678", SystemHUB.getParameter().getRecord(19));
		assertEquals(6, SystemHUB.getParameter().getRecord(20).length());
		GridView grid = (GridView) home.findViewById(R.id.mainGridView);
		assertEquals(9, grid.getAdapter().getCount());
		// The home grid has nine cells, and cell 1's caption must match the second child of the
		// column tree's root, so the grid follows the tree in order.
		assertEquals("个股资讯", names(SystemHUB.m_colTree.getRootNode())[1]);
		assertEquals("个股资讯", ((TextView) ((android.view.ViewGroup) grid.getChildAt(1)).getChildAt(1)).getText().toString());
		// No log line may contain loginPwd, whatever its tag.
		for (ShadowLog.LogItem line : ShadowLog.getLogs())
			assertFalse(line.msg, line.msg.contains("loginPwd"));
	}

	@Test
	public void eachMessageShowsItsOwnText() throws Exception {
		MainFrame home = registerToHome(host, "13912345671");
		DialogParam text = new DialogParam();
		text.setMsg("只有文字");
		text.setMainThread(true);
		// Flagged for the main thread, a text-only message is shown at once as a toast.
		home.showMessage(text);
		assertEquals("只有文字", ShadowToast.getTextOfLatestToast());
		// two from the worker before the main thread shows either
		DialogParam first = new DialogParam();
		first.setMsg("第一条");
		DialogParam second = new DialogParam();
		second.setTitleId(R.string.res_err_title);
		second.setMsg("第二条");
		Thread worker = new Thread(() -> {
			home.showMessage(first);
			home.showAlert(second);
		});
		// join lets both calls finish on the worker before the main thread shows anything; the
		// alert must still carry the second text and the toast the first, so neither message takes
		// the other's text.
		worker.start();
		worker.join();
		assertEquals("第二条", alert());
		assertEquals("第一条", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void laterStartLogsOnStraightToTheHomeGridAndExitEndsTheApp() throws Exception {
		MainFrame home = registerToHome(host, "13912345679");
		GridView grid = (GridView) home.findViewById(R.id.mainGridView);
		// Cell 8 opens a dialog straight from the grid; it is dismissed so that the back key's
		// exit dialog becomes the latest one.
		grid.performItemClick(grid.getChildAt(8), 8, grid.getAdapter().getItemId(8));
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The back key's dialog only appears after the looper runs once.
		host.step();
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(exit.isShowing());
		exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Exiting must leave no screen, set Constants.isExitApp and drop the session.
		host.waitFor(null, WAIT);
		assertTrue(Constants.isExitApp);
		assertNull(SystemHUB.m_session);

		// The second launch reuses the registration stored by the first, so the loop fails as soon
		// as Register shows and succeeds once MainFrame is reached within WAIT.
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
		// Each grid cell's tag is its column node; cell 7 is 客户服务, and its sub-menu lists exactly
		// that node's children.
		ENOTreeNode service = (ENOTreeNode) grid.getChildAt(7).getTag();
		assertEquals("客户服务", ((WebCol) service.obj).m_strWCName);
		String[] items = names(service);
		assertEquals(items.length, list.getAdapter().getCount());
		// the token application, whose texts 手机令牌 loads, opens from 手机令牌 alone
		assertFalse(java.util.Arrays.asList(items).contains("申请手机令牌"));
		int version = java.util.Arrays.asList(items).indexOf("版本信息");
		// Items are clicked by their position among the node's children, which the equal count
		// above ties to the list rows.
		list.performItemClick(null, version, version);
		assertEquals("当前版本号:3.6.2.0.0.1", ShadowToast.getTextOfLatestToast());
		int update = java.util.Arrays.asList(items).indexOf("检查更新");
		list.performItemClick(null, update, update);
		assertEquals("您已是最新版本！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void logonSettingsButtonOpensTheSettings() throws Exception {
		LorvozaLogon logon = (LorvozaLogon) host.launch(LorvozaLogon.class);
		logon.btn2.performClick();
		SysPreferences prefs = (SysPreferences) host.waitFor(SysPreferences.class, WAIT);
		// The settings screen shows the server address the tests connect to.
		assertEquals("127.0.0.1", ((TextView) prefs.findViewById(R.id.tvCurSerIP)).getText().toString());
		prefs.btn3.performClick();
		host.waitFor(Register.class, WAIT);
	}

	@Test
	public void logonWithoutServerShowsTheNetworkErrorAndExits() throws Exception {
		// Binding port 0 and then closing the socket gives a port number nothing listens on; saved
		// as record 2 before launch, it makes the logon fail with the network-error dialog.
		java.net.ServerSocket closed = new java.net.ServerSocket(0);
		closed.close();
		SysParameter p = new SysParameter(RuntimeEnvironment.getApplication());
		p.saveRecord(2, String.valueOf(closed.getLocalPort()));
		p.db.close();
		LorvozaLogon logon = (LorvozaLogon) host.launch(LorvozaLogon.class);
		AlertDialog alert = host.waitForAlert(WAIT);
		assertEquals(logon.getString(R.string.res_err_title), shadowOf(alert).getTitle().toString());
		assertTrue(shadowOf(alert).getMessage().toString().endsWith("网络故障，请稍后重试。"));
		alert.dismiss();
		// 刷新 sends the logon again, once the worker is free
		until(() -> !SystemHUB.getCommServ().getIsWorking());
		// btn1 repeats the logon, which must fail again with an alert; btn3 then exits the app.
		logon.btn1.performClick();
		assertTrue(host.waitForAlert(WAIT).isShowing());
		alert.dismiss();
		logon.btn3.performClick();
		host.waitFor(null, WAIT);
		assertTrue(Constants.isExitApp);
	}
}
