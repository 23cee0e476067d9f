package com.lorvoza.android;

import android.widget.EditText;
import android.widget.GridView;

import com.lorvoza.android.ui.LorvozaLogon;
import com.lorvoza.android.ui.Register;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in Robolectric against a running stand-in server (the address and port of
 * SysConfig, 127.0.0.1:8600) and prints what the screen shows until the home grid is up. On the
 * registration screen it enters the mobile number of -Dphone. Run it as the README says; a plain
 * `mvn test` leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		Host host = new Host();
		host.launch(LorvozaLogon.class);
		String shown = "";
		boolean typed = false;
		long end = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < end) {
			String now = host.describe();
			if (!now.equals(shown))
				System.out.println(shown = now);
			if (host.top() instanceof MainFrame && ((GridView) host.top().findViewById(R.id.mainGridView)).getChildCount() > 0)
				return;
			if (host.top() instanceof Register && !typed) {
				typed = true;
				((EditText) host.top().findViewById(R.id.regPhoneNum)).setText(System.getProperty("phone", "13800000000"));
				host.top().findViewById(R.id.regPointsBtn).performClick();
			}
			host.step();
			Thread.sleep(50);
		}
		throw new AssertionError("the home grid did not come up");
	}
}
