/*
 * Exercises the app's network worker through SystemHUB's comm service, and ENOCoder directly.
 * Exchange is handed in as builder, parser and notifier at once. It returns its fixed request
 * string, records the reply bytes and error flag, and releases a latch the test waits on. The
 * tests cover an encrypted request, a resend after a bad session, an empty packet, the worker's
 * single-try path, and error replies.
 */
package com.lorvoza.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;

import com.lorvoza.android.system.SystemHUB;
import com.lorvoza.android.ui.LorvozaLogon;
import com.lorvoza.android.ui.Register;
import com.talvirex.kjava.net.ENOCommServ;
import com.talvirex.kjava.net.NetNotifier;
import com.talvirex.protocol.ENOBodyBuilder;
import com.talvirex.protocol.ENOBodyCodec;
import com.talvirex.protocol.ENOBodyParser;
import com.talvirex.protocol.ENOCoder;
import com.talvirex.utils.TCRS;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The protocol paths the start rests on, through the app's network worker and the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolTest extends StandInTest {
	/** A request's builder and its reply's parser. */
	static class Exchange implements ENOBodyBuilder, ENOBodyParser, NetNotifier {
		final String request;
		/**
		 * Counted down once by parseRequestData. send waits on it for at most WAIT ms, so a reply
		 * that never comes fails the test instead of hanging it.
		 */
		final CountDownLatch done = new CountDownLatch(1);
		byte[] data;
		boolean error;

		Exchange(String request) {
			this.request = request;
		}

		public Object buildRequestData() {
			return request;
		}

		/**
		 * Runs on the worker thread. Fields are set before countDown, so the thread returning from
		 * await sees them.
		 */
		public void parseRequestData(byte[] data, boolean isError) {
			this.data = data;
			error = isError;
			done.countDown();
		}

		/**
		 * Notifications are ignored; only the parsed reply is checked.
		 */
		public void onNotify(String msg) {
		}

		Exchange send(int mfunc, int sfunc, int encrypt) throws InterruptedException {
			SystemHUB.getCommServ().setCommand(mfunc, sfunc, this, this, this, (byte) encrypt, true);
			assertTrue(done.await(WAIT, TimeUnit.MILLISECONDS));
			return this;
		}
	}

	@Test
	public void encryptedAndCompressedRequestIsAnswered() throws Exception {
		registerToHome(host, "13900000001");
		SystemHUB.getParameter().saveRecord(26, "1");
		Exchange x = new Exchange("&curver=3.6.2.0.0.1&lastver=3.6.2.0.0.1").send(100, 2, ENOBodyCodec.ENCRYPT_BLOWFISH);
		// buildMRS splits the reply into record sets from offset 0. The first is the menu, and its
		// column 2 holds 行情中心.
		TCRS[] sets = TCRS.buildMRS(x.data, 0);
		assertEquals("sys.menu", sets[0].getRecordInfo());
		assertEquals("行情中心", sets[0].toString(2));
		assertEquals("sys.conf", sets[1].getRecordInfo());
	}

	@Test
	public void unknownSessionLogsInAgainAndResends() throws Exception {
		registerToHome(host, "13900000002");
		SystemHUB.m_session = "0000000000000000";
		Exchange x = new Exchange("&curver=&lastver=").send(100, 2, ENOBodyCodec.ENCRYPT_BLOWFISH);
		assertEquals("sys.menu", TCRS.buildMRS(x.data, 0)[0].getRecordInfo());
		assertNotNull(SystemHUB.m_session);
		assertNotEquals("0000000000000000", SystemHUB.m_session);
	}

	@Test
	public void emptyPacketDecodesToNoData() throws Exception {
		// A packet with a null body must decode to an empty array, not fail or give null.
		byte[] p = new ENOCoder(ENOCoder.TERMTYPE_KJAVA, (short) 0, null).Encode((short) 100, (short) 1, (short) 0, (short) 0, (byte[]) null);
		ENOCoder coder = new ENOCoder(ENOCoder.TERMTYPE_KJAVA, (short) 0, null);
		assertEquals(0, coder.Decode(coder.checkReceived(p, p.length)).length);
	}

	@Test
	public void workerSendsEachCommandOnce() throws Exception {
		registerToHome(host, "13900000003");
		ENOCommServ worker = SystemHUB.getCommServ();
		Exchange x = new Exchange("&curver=&lastver=").send(100, 2, 0);
		// Cleared so that any later fill can only come from a second delivery.
		x.data = null;
		worker.interrupt();
		Thread.sleep(1000);
		// After interrupting the worker and waiting a second, data is still null, so the command
		// was not sent again on its own.
		assertNull(x.data);
		// the single-try path hands the reply of the same command on
		assertTrue(worker.processRequest());
		// Run on the test thread, processRequest answers the same command and fills x.data again.
		assertEquals("sys.menu", TCRS.buildMRS(x.data, 0)[0].getRecordInfo());
	}

	@Test
	public void errorRepliesReachTheCaller() throws Exception {
		host.launch(LorvozaLogon.class);
		Register reg = (Register) host.waitFor(Register.class, WAIT);
		((EditText) reg.findViewById(R.id.regPhoneNum)).setText("00000000000");
		reg.findViewById(R.id.regPointsBtn).performClick();
		AlertDialog alert = host.waitForAlert(WAIT);
		assertEquals(reg.getString(R.string.retTitle), shadowOf(alert).getTitle().toString());
		assertEquals("手机号码无效", shadowOf(alert).getMessage().toString());

		// Function 100/99 is unsupported. The parser is still called, with isError set, and the
		// worker keeps the server's message.
		Exchange x = new Exchange("").send(100, 99, 0);
		assertTrue(x.error);
		assertEquals("不支持的功能号 100/99", SystemHUB.getCommServ().getErrorMessage());
	}
}
