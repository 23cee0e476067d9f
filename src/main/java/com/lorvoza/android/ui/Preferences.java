/*
 * Shows the system-parameter screen and mirrors five preferences into numbered records of
 * SystemHUB.getParameter(). onCreate loads the preference XML, finds each preference by key,
 * registers this activity as their change listener and seeds each control from its record.
 * onPreferenceChange writes each accepted value back to the matching record. Checkboxes are stored
 * as "1" or "0", the overlay flag as a needDJ parameter inside a query-style string, and the
 * refresh interval only after it passes a check.
 */
package com.lorvoza.android.ui;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceActivity;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.talvirex.utils.ENOUtils;
import com.lorvoza.android.R;
import com.lorvoza.android.system.SystemHUB;

/**
 * 参数设置。
 */
public class Preferences extends PreferenceActivity implements OnPreferenceChangeListener {

	public static final String PREF_TXT_SIZE = "pref_txt_size";

	public static final String PREF_NET_COMPRESS = "pref_net_compress";

	public static final String PREF_NET_OVERLAY = "pref_net_overlay";
	
	public static final String PREF_NET_REFRESH = "pref_net_refresh";
	
	public static final String PREF_NET_REFRESH_INTERVAL = "pref_net_refresh_interval";

	public ListPreference textSize;
	public CheckBoxPreference netCompress;
	public CheckBoxPreference indexOverlay;
	public CheckBoxPreference autoRefresh;
	public EditTextPreference refreshInterval;

	public String overlaySetting;

	public void onCreate(Bundle savedInstanceState) {
		// Android requires window features to be requested before any content is added, so this
		// call comes before super.onCreate and addPreferencesFromResource.
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.main_title);
		TextView title = (TextView) this.findViewById(R.id.main_title_text);
		title.setText(R.string.sysparam);


		findPreference("pref_net");
		// Each cast must match the preference type declared for that key in R.xml.preferences, or
		// a ClassCastException is thrown here.
		textSize = (ListPreference) getPreferenceScreen().findPreference(PREF_TXT_SIZE);
		netCompress = (CheckBoxPreference) getPreferenceScreen().findPreference(PREF_NET_COMPRESS);
		indexOverlay = (CheckBoxPreference) getPreferenceScreen().findPreference(PREF_NET_OVERLAY);
		autoRefresh = (CheckBoxPreference) getPreferenceScreen().findPreference(PREF_NET_REFRESH);
		refreshInterval = (EditTextPreference) getPreferenceScreen().findPreference(PREF_NET_REFRESH_INTERVAL);


		textSize.setOnPreferenceChangeListener(this);
		netCompress.setOnPreferenceChangeListener(this);
		indexOverlay.setOnPreferenceChangeListener(this);
		autoRefresh.setOnPreferenceChangeListener(this);
		refreshInterval.setOnPreferenceChangeListener(this);

		// Record 17 is used as the list value as is; a value matching none of the list's entry
		// values leaves no entry selected.
		String txtSize = SystemHUB.getParameter().getRecord(17);
		textSize.setValue(txtSize);
		
		// The whole overlay string is kept in a field so onPreferenceChange edits the same string
		// it was loaded from and keeps any other parameters it holds.
		overlaySetting = SystemHUB.getParameter().getRecord(21);
		boolean needDJ = ENOUtils.getURLParam(overlaySetting, "needDJ", false);
		indexOverlay.setChecked(needDJ);
		
		String compress = SystemHUB.getParameter().getRecord(26);
		// Comparing with the literal "1" keeps a null or missing record from throwing and shows it
		// as unchecked.
		netCompress.setChecked( "1".equals(compress) );
		
		String refresh = SystemHUB.getParameter().getRecord(11);
		autoRefresh.setChecked( "1".equals(refresh) );
		
		refreshInterval.setText( SystemHUB.getParameter().getRecord(12) );
	}

	/**
	 * Returning true lets the framework store the new value; returning false rejects it, and the
	 * preference keeps its old value.
	 */
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		String key = preference.getKey();
		if (PREF_TXT_SIZE.equals(key)) {
			SystemHUB.getParameter().saveRecord(17, (String) newValue);
		} else if (PREF_NET_COMPRESS.equals(key)) {
			String compress = Boolean.TRUE.equals(newValue) ? "1" : "0";
			SystemHUB.getParameter().saveRecord(26, compress);
		} else if (PREF_NET_OVERLAY.equals(key)) {
			// A null or empty setting is first seeded with needDJ=false so replaceParam has a
			// needDJ parameter to change.
			if (overlaySetting == null || overlaySetting.equals("")) {
				overlaySetting = "&needDJ=false";	
			}
			
			if (Boolean.TRUE.equals(newValue)) {
				overlaySetting = ENOUtils.replaceParam(overlaySetting, "needDJ", "true");
			} else {
				overlaySetting = ENOUtils.replaceParam(overlaySetting, "needDJ", "false");
			}
			SystemHUB.getParameter().saveRecord(21, overlaySetting);
		} else if (PREF_NET_REFRESH.equals(key)) {
			String refresh = Boolean.TRUE.equals(newValue) ? "1" : "0";
			SystemHUB.getParameter().saveRecord(11, refresh);
		} else if (PREF_NET_REFRESH_INTERVAL.equals(key)) {
			String interval = (String) newValue;
			try {
				// Parses the entered text, e.g. "5" gives 5, which is below 10 and rejected; "30"
				// passes and the original string "30" is saved. Negative numbers are also
				// rejected. Empty or non-numeric text throws NumberFormatException and is rejected
				// with a different message.
				int iInterval = Integer.valueOf(interval).intValue();
				if (iInterval < 10) {
					Toast.makeText(this, "刷新间隔至少10秒！", Toast.LENGTH_SHORT).show();
					return false;
				}
			} catch(NumberFormatException ex) {
				Toast.makeText(this, "请输入数字！", Toast.LENGTH_SHORT).show();
				return false;
			}
			SystemHUB.getParameter().saveRecord(12, interval);
		}

		// Keys not matched above are accepted without being written to any record.
		return true;
	};
}
