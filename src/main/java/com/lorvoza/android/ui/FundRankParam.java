/*
 * Builds a preference screen with up to two list choices for a fund ranking query. The fund style
 * list comes from SystemHUB.getFundStyle, and each entry pairs a label from column 1 with a value
 * "style=code^name". The period list is added only when the static PARMTYPE equals FundRanking.PH,
 * using the five labels in m_Params with values "ordertype=1^..." through "ordertype=5^...".
 * setPrefContent copies a map's t and v lists into a ListPreference, and getParamsContent builds
 * such a map from a record whose items are separated by #.
 */
package com.lorvoza.android.ui;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

import com.talvirex.utils.ENOUtils;
import com.talvirex.utils.TCRS;
import com.lorvoza.android.system.SystemHUB;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>标题: 基金排名查询参数选择</p>
 * <p>描述: 公募基金 -- 开放式基金 -- 基金排名查询"查询参数"</p>
 */
public class FundRankParam  extends PreferenceActivity{
	
	// 类型
	public static final String TEXT = "t";
	/**
	 * Keys shared by every content map: TEXT maps to display labels and VALUE to the matching
	 * stored values, kept in the same order.
	 */
	public static final String VALUE = "v";
	
	/**
	 * Read when the screen is built and compared with FundRanking.PH; being static, one value is
	 * shared by all instances.
	 */
	public static int PARMTYPE = 0;
	
	// 基金排名查询参数
	public final String[] m_Params = {"最近一天","最近一周","最近一月","最近六月","最近一年"};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The whole hierarchy is rebuilt from current data on every create.
		setPreferenceScreen(createPreferenceHierarchy());
	}
	
	/**
	 * 创建视图
	 */
	public PreferenceScreen createPreferenceHierarchy() {
		
		PreferenceScreen preferenceScreen = getPreferenceManager().createPreferenceScreen(this);
		
		// 创建分类
		PreferenceCategory queryCategory = new PreferenceCategory(this);
		preferenceScreen.addPreference(queryCategory);
		
		// 创建列表
		ListPreference fundType = new ListPreference(this);
		ListPreference fundRankPeriod = new ListPreference(this);
		
		// 循环处理 获取基金风格
		TCRS tcrs = new TCRS(SystemHUB.getParameter().getConfigs());
		tcrs = SystemHUB.getFundStyle();
		Map<String, List<String>> fundStyleContent = null;
		// A null fund style record set leaves the style list off the screen.
		if (tcrs != null) {
			fundStyleContent = new HashMap<String, List<String>>();
			// 序列
			List<String> values = new ArrayList<String>();
			// 名称
			List<String> texts = new ArrayList<String>();
			
			while (!tcrs.IsEof()) {
				String name = tcrs.toString(1);
				String code = tcrs.toString(0);
				texts.add(name);
				// The value packs code and label together; for example, code "01" and name "N"
				// give "style=01^N".
				values.add("style=" + code + "^" + name);
				tcrs.moveNext();
			}
			fundStyleContent.put(TEXT, texts);
			fundStyleContent.put(VALUE, values);
			// Rewinds so the record set from getFundStyle is left at its first row for any later
			// reader.
			tcrs.moveFirst();
		}
		// 排名周期
		Map<String, List<String>> rankPeriod = null;
		if (PARMTYPE == FundRanking.PH) {
			// 初始化
			rankPeriod = new HashMap<String, List<String>>();
			// 序列
			List<String> values = new ArrayList<String>();;
			// 名称
			List<String> texts = new ArrayList<String>();;
			for (int index = 0; index < m_Params.length; index++) {
				texts.add(m_Params[index]);
				// The index is shifted by one, so the first label gets ordertype=1 and the fifth
				// gets ordertype=5.
				values.add("ordertype=" + (index+1) + "^" + m_Params[index]);
			}
			rankPeriod.put(TEXT, texts);
			rankPeriod.put(VALUE, values);
		}
		
		if (fundStyleContent != null) {
			setPrefContent(fundStyleContent, fundType);
			fundType.setDialogTitle(R.string.QUERY_PARAM_DIALOG_TITLE);
			// The key names the shared preference under which the chosen value string is saved, so
			// readers must use the exact spellings "fundtype" and "rankperoid".
			fundType.setKey("fundtype");
			fundType.setTitle(R.string.FUND_PARAM_STYLE_TITLE);
			fundType.setSummary(R.string.FUND_PARAM_STYLE_SUMMARY);
			queryCategory.addPreference(fundType);
		}
		
		if (rankPeriod != null) {
			setPrefContent(rankPeriod, fundRankPeriod);
			fundRankPeriod.setDialogTitle(R.string.QUERY_PARAM_DAILERD_PERIOD);
			fundRankPeriod.setKey("rankperoid");
			fundRankPeriod.setTitle(R.string.FUND_PARAM_RANK_PERIOD_TITLE);
			fundRankPeriod.setSummary(R.string.FUND_PARAM_RANK_PERIOD_SUMMARY);
			queryCategory.addPreference(fundRankPeriod);
		}
		return preferenceScreen;
	}
	
	/**
	 * 初始化列表内容
	 * @param params  列表的内容 (key需要 t 代表名称、v代表值)
	 * @param prefer  List类型
	 */
	public void setPrefContent(Map<String, List<String>> params, ListPreference prefer) {
		
		List<String> texts = params.get(TEXT);
		// Labels and values are copied in list order so entry i stays paired with value i. Both
		// keys must be present in params, since a missing list fails on size().
		String[] tempTexts = new String[texts.size()];
		texts.toArray(tempTexts);
		prefer.setEntries(tempTexts);
		
		List<String> values = params.get(VALUE);
		String[] tempValues = new String[values.size()];
		values.toArray(tempValues);
		prefer.setEntryValues(tempValues);
	}
	
	/**
	 * 解析参数记录，生成列表内容
	 * @param param  第二列为以 # 分隔的参数项
	 * @param key    值的参数名
	 * @return 列表的内容 (key为 t 代表名称、v代表值)
	 */
	public Map<String, List<String>> getParamsContent(TCRS param, String key) {
		// Only column 1 of the current row is read; a null or empty string yields two empty lists.
		String	temp = param.toString(1);
		
		Map<String, List<String>> content = new HashMap<String, List<String>>();
		List<String> texts = new ArrayList<String>();
		List<String> values = new ArrayList<String>();
		
		if(temp != null && false == temp.equals("")) {
			String[] items = ENOUtils.split(temp, "#");
			for (int i = 0; i < items.length; i++) {
				String name = items[i];
				// The label is the text after the first ^, or the whole item if there is none,
				// while the value keeps the full item. For example, key "style" and item "01^A"
				// give label "A" and value "style=01^A".
				int j = name.indexOf('^');
				if (j == -1) { // 未找到
					texts.add(name);
				}
				else {
					texts.add(name.substring(j + 1));
				}
				values.add(key + "=" + items[i]);
			}
		}
		
		content.put(TEXT, texts);
		content.put(VALUE, values);
		return content;
	}
	
}
