package com.lorvoza.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays Android's part for the app under Robolectric: it starts the launcher activity, starts each
 * activity the app asks for, hands results back to the caller when an activity finishes, and runs
 * the main looper while the app's worker threads talk to the server.
 */
public class Host {
	/**
	 * Android calls onPrepareDialog each time an activity shows a managed dialog; Robolectric's
	 * showDialog only when it creates the dialog. This shadow (robolectric.properties) calls it for
	 * a dialog shown again, so that the dialog shows the activity's current title and message.
	 */
	@Implements(Activity.class)
	public static class PrepareDialogShadow extends ShadowActivity {
		@RealObject
		Activity activity;

		@Implementation
		protected boolean showDialog(int id, Bundle args) {
			Dialog shown = getDialogById(id);
			if (shown != null)
				ReflectionHelpers.callInstanceMethod(Activity.class, activity, "onPrepareDialog",
						ClassParameter.from(int.class, id), ClassParameter.from(Dialog.class, shown),
						ClassParameter.from(Bundle.class, args));
			return super.showDialog(id, args);
		}
	}

	/**
	 * Robolectric's own TabActivity, TabHost and TabSpec shadows keep the tabs off the screen. These
	 * (robolectric.properties) shadow nothing, so Android's own tab code runs and shows them.
	 */
	@Implements(TabActivity.class)
	public static class TabActivityShadow extends ShadowActivityGroup {
	}

	@Implements(TabHost.class)
	public static class TabHostShadow extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class TabSpecShadow {
	}

	private static class Entry {
		ActivityController<? extends Activity> ctl;
		Intent intent;
		int requestCode;
	}

	private final List<Entry> stack = new ArrayList<Entry>();
	/** The intents that the app started for other apps' screens, oldest first. */
	public final List<Intent> otherApps = new ArrayList<Intent>();

	/** Starts the app as the launcher does. */
	public Activity launch(Class<? extends Activity> launcher) {
		Intent it = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("com.lorvoza.android", launcher.getName());
		return push(it, -1);
	}

	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).ctl.get();
	}

	private Activity push(Intent it, int requestCode) {
		if (!stack.isEmpty())
			stack.get(stack.size() - 1).ctl.pause().stop();
		Entry e = new Entry();
		e.intent = it;
		e.requestCode = requestCode;
		e.ctl = Robolectric.buildActivity(activityClass(it), it);
		stack.add(e);
		e.ctl.setup();
		return e.ctl.get();
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> activityClass(Intent it) {
		try {
			return (Class<? extends Activity>) Class.forName(it.getComponent().getClassName());
		} catch (ClassNotFoundException ex) {
			throw new IllegalStateException(ex);
		}
	}

	/** One round: runs the main looper, then starts and finishes activities as asked. */
	public void step() {
		shadowOf(Looper.getMainLooper()).idle();
		if (stack.isEmpty())
			return;
		Entry e = stack.get(stack.size() - 1);
		Activity a = e.ctl.get();
		ShadowActivity sa = shadowOf(a);
		ShadowActivity.IntentForResult next = sa.getNextStartedActivityForResult();
		if (next != null) {
			ComponentName c = next.intent.getComponent();
			if (c != null && c.getPackageName().equals(a.getPackageName()))
				push(next.intent, next.requestCode);
			else
				otherApps.add(next.intent); // another app's screen: on a phone it opens, and this app waits
		} else if (a.isFinishing()) {
			e.ctl.pause();
			stack.remove(stack.size() - 1);
			if (!stack.isEmpty()) {
				Entry caller = stack.get(stack.size() - 1);
				caller.ctl.restart();
				if (e.requestCode >= 0)
					shadowOf(caller.ctl.get()).receiveResult(e.intent, sa.getResultCode(), sa.getResultIntent());
				caller.ctl.resume();
			}
			e.ctl.stop().destroy();
		}
	}

	/** Runs steps until the top activity is of cls (or the app has ended when cls is null). */
	public Activity waitFor(Class<? extends Activity> cls, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			step();
			Activity a = top();
			if (cls == null ? a == null : a != null && a.getClass() == cls && !a.isFinishing())
				return a;
			Thread.sleep(20);
		}
		throw new AssertionError("waited for " + cls + ", the screen is " + describe());
	}

	/** Runs steps until an alert dialog is showing. */
	public AlertDialog waitForAlert(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while ((ShadowAlertDialog.getLatestAlertDialog() == null || !ShadowAlertDialog.getLatestAlertDialog().isShowing())
				&& System.currentTimeMillis() < end) {
			step();
			Thread.sleep(20);
		}
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** What the screen shows: the activity, its texts, the latest toast and a dialog on top. */
	public String describe() {
		Activity a = top();
		if (a == null)
			return "(the app has ended)";
		StringBuilder sb = new StringBuilder(a.getClass().getSimpleName()).append(':');
		texts(a.getWindow().getDecorView(), sb);
		if (ShadowToast.getLatestToast() != null)
			sb.append("\n  toast: ").append(ShadowToast.getTextOfLatestToast());
		Dialog d = ShadowDialog.getLatestDialog();
		if (d != null && d.isShowing()) {
			sb.append("\n  dialog:");
			texts(d.getWindow().getDecorView(), sb);
		}
		return sb.toString();
	}

	private static void texts(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			sb.append(" [").append(((TextView) v).getText()).append(']');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				texts(((ViewGroup) v).getChildAt(i), sb);
	}
}
