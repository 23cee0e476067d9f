/*
 * Builds a preference screen of up to three list choices (market, type and sort) from the
 * configuration record set that SystemHUB supplies. createPreferenceHierarchy scans the rows and
 * passes each matching row to getParamsContent, which splits its option string into display texts
 * and stored values. setPrefContent then loads these into a ListPreference keyed by the same name.
 * A name with no row produces no preference.
 */
package com.lorvoza.android.ui;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

import com.talvirex.utils.ENOUtils;
import com.talvirex.utils.TCRS;
import com.lorvoza.android.R;
import com.lorvoza.android.system.SystemHUB;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RankParamSetting extends PreferenceActivity {
	/**
	 * Keys of the map that getParamsContent returns: TEXT holds display texts and VALUE holds
	 * stored values, in the same order.
	 */
	public static final String VALUE = "v";
	public static final String TEXT = "t";
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setPreferenceScreen(createPreferenceHierarchy());
	}

	public PreferenceScreen createPreferenceHierarchy() {
		PreferenceScreen root = this.getPreferenceManager().createPreferenceScreen(this);
		PreferenceCategory category = new PreferenceCategory(this);
		root.addPreference(category);
		Map<String, List<String>> markets = null, cates = null, sorts = null;
		ListPreference marketPref = new ListPreference(this);
		ListPreference typePref = new ListPreference(this);
		ListPreference sortPref = new ListPreference(this);
		
		TCRS rs = new TCRS(SystemHUB.getParameter().getConfigs());
		// Column 0 names the setting and column 1 holds its options; a name repeated in a later
		// row replaces the earlier result.
		while(!rs.IsEof()) {
			String name = rs.toString(0);
			if("market".equals(name)) {
				markets = getParamsContent(rs, "market");
			}
			if("type".equals(name)) {
				cates = getParamsContent(rs, "type");
			}
			if("sort".equals(name)) {
				sorts = getParamsContent(rs, "sort");
			}
			rs.moveNext();
		}
		
		// An empty option string still adds the preference, with no entries.
		if(markets != null) {
			setPrefContent(markets, marketPref);
			marketPref.setDialogTitle(R.string.mymarket_dialog_title);
			marketPref.setKey("market");
			marketPref.setTitle(R.string.mymarket_title);
			marketPref.setSummary(R.string.mymarket_summary);
			category.addPreference(marketPref);			
		}
		if(cates != null) {
			setPrefContent(cates, typePref);
			typePref.setDialogTitle(R.string.mytype_dialog_title);
			typePref.setKey("type");
			typePref.setTitle(R.string.mytype_title);
			typePref.setSummary(R.string.mytype_summary);
			category.addPreference(typePref);
		}
		if(sorts != null) {
			setPrefContent(sorts, sortPref);
			sortPref.setDialogTitle(R.string.mysort_dialog_title);
			sortPref.setKey("sort");
			sortPref.setTitle(R.string.mysort_title);
			sortPref.setSummary(R.string.mysort_summary);
			category.addPreference(sortPref);
		}
		return root;
	}
	
	/**
	 * Splits on "#", and each entry may be "value^text". "a^B" shows "B" and stores "market=a^B";
	 * "c" shows and stores itself as "market=c". The text is everything after the first '^'.
	 */
	public Map<String, List<String>> getParamsContent(TCRS rs, String type) {
		String allContent = rs.toString(1);
		Map<String, List<String>> content = new HashMap<String, List<String>>();
		List<String> text = new ArrayList<String>();
		List<String> vals = new ArrayList<String>();
		if(allContent != null && !"".equals(allContent)) {
			String[] oneParam = ENOUtils.split(allContent, "#");
			for(int i=0; i<oneParam.length; i++) {
				String contentText = oneParam[i];
				int pos = contentText.indexOf('^');
				String des = "";
				if(pos == -1) {
					des = contentText;
				} else{
					des = contentText.substring(pos+1);
				}
				// The stored value keeps the whole entry, including any text part, behind the type
				// name and "=".
				vals.add(type+"="+oneParam[i]);
				text.add(des);
			}
		}
		content.put(TEXT, text);
		content.put(VALUE, vals);		
		return content;
	}
	
	/**
	 * Display texts become the entries and stored values the entry values; both come from one
	 * loop, so index i of each belongs to the same option.
	 */
	public void setPrefContent(Map<String, List<String>> params, ListPreference pref) {
		List<String> field = params.get(TEXT);
		String[] vals = new String[field.size()];
		field.toArray(vals);
		pref.setEntries(vals);
		
		List<String> val = params.get(VALUE);
		vals = new String[val.size()];
		val.toArray(vals);
		pref.setEntryValues(vals);
	}
}
