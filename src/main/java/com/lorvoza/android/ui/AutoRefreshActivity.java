package com.lorvoza.android.ui;

/**
 * A screen that repeats its request while it is shown: the refresh timer runs between onResume and
 * onPause, and each refresh runs on the UI thread.
 */
public class AutoRefreshActivity extends BasicActivity {
	public boolean m_visible = false;

	@Override
	public void onResume() {
		super.onResume();
		m_visible = true;
		beginRefreshSchedule();
	}

	@Override
	public void onPause() {
		m_visible = false;
		endRefreshSchedule();
		super.onPause();
	}

	@Override
	public void beginRefreshSchedule() {
		if (m_visible)
			super.beginRefreshSchedule();
	}

	@Override
	public void makeRefresh() {
		runOnUiThread(new Runnable() {
			public void run() {
				AutoRefreshActivity.super.makeRefresh();
			}
		});
	}
}
