/*
 * Fetches a list of entries from the server and shows them grouped under district headers, each
 * entry tappable to open a window for its id. onCreate sets the initial request settings, and
 * buildRequestData adds the stored mobile number. parseRequestData turns each reply row into a
 * key-value map in provinceList, and fillContent sorts those maps and rebuilds the views. Only the
 * non-phone path parses a reply; with m_isPhone set, the reply goes to the base class and nothing
 * else happens here.
 */
package com.lorvoza.android.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvirex.utils.TCRS;
import com.lorvoza.android.R;
import com.lorvoza.android.param.DialogParam;
import com.lorvoza.android.system.SystemHUB;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 营业部列表
 *
 */
public class SalesCenterList extends BasicActivity {
    
    /**
     * Rows from the last successful reply, one map per row under the three keys below, cleared
     * before each parse.
     */
    public List<Map<String, String>> provinceList = new ArrayList<Map<String, String>>();
    public LinearLayout districtList;
    /**
     * Set by fillContent to the row being laid out; after the loop it holds the last row.
     */
    public Map<String, String> item;
    public boolean m_isPhone;
    public String PhoneNumber = "";
    public static final String DISTRICT = "d";
    public static final String PROVINCE = "p";
    public static final String VALUE = "v";
    
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.center_list);
		districtList = (LinearLayout)findViewById(R.id.district_list);
		
		m_isEncryptData = false;
		m_isPhone = false;
		m_strReqUrl = "tc_mfuncno=504";
	}
	
	public Object buildRequestData() {
		if (m_isPhone) {
			m_strReqUrl = "tc_mfuncno=100&tc_sfuncno=21";
			
			String phoneNumber = SystemHUB.getParameter().getRecord(19);
			String addValue = "";
			if (phoneNumber != null && !phoneNumber.equals("")) {
				addValue = "&too=" + PhoneNumber;
			} else {
				addValue = "&too=";
			}
			return m_strReqUrl + addValue;
		} else {
			// The non-phone request carries the function codes, empty ipaddr and packageid, and
			// the number from record 19, or an empty mobile value when none is stored.
			m_strReqUrl = "tc_mfuncno=504&tc_sfuncno=32";
			
			String phoneNumber = SystemHUB.getParameter().getRecord(19);
			String addValue = "";
			if (phoneNumber != null && !phoneNumber.equals("")) {
				addValue = "&ipaddr=&packageid=&mobile=" + phoneNumber;
			} else {
				addValue = "&ipaddr=&packageid=&mobile=";
			}
			return m_strReqUrl + addValue;
		}
	}

	public void parseRequestData(byte[] bData, boolean isError) {
		super.parseRequestData(bData, isError);
		
		if (m_isPhone) {
			
		} else {
			// 是否请求超时
			if (isError) {

				// 显示错误
				DialogParam dp = new DialogParam();
				dp.clear();
				dp.setActivity(0);
				dp.setReqCode(0);
				dp.setTitleId(R.string.retTitle);
				dp.setMsg(SystemHUB.getCommServ().getErrorMessage());
				dp.setMainThread(false);
				this.showAlert(dp);
			} else {				
				// 解析请求返回信息
				TCRS tcrs = new TCRS(bData);
				if (tcrs.IsError()) {
					
					// 显示错误信息
					DialogParam dp = new DialogParam();
					dp.clear();
					dp.setActivity(0);
					dp.setReqCode(0);
					dp.setTitleId(R.string.retTitle);
					dp.setMsg(tcrs.getErrMsg());
					dp.setMainThread(false);
					this.showAlert(dp);
					SystemHUB.println(tcrs.getErrMsg());
				} else {
					
					if (tcrs != null) {
						// Rewinds to the first row and clears the old list, so a repeated reply
						// replaces the rows instead of appending to them.
						tcrs.moveFirst();
						provinceList.clear();
						while (!tcrs.IsEof()) {
							
							SystemHUB.println(""+tcrs.getInt(0) +" -- "+tcrs.getUniString(1)+" -- "+tcrs.getUniString(2));
							String name = tcrs.getUniString(1).trim();
							String provinceName = tcrs.getUniString(2);
							// The numeric id is kept as a string so that every value in the map is
							// a String; the click handler parses it back into an int.
							String provinceId = String.valueOf(tcrs.getInt(0));
							Map<String, String> item = new HashMap<String, String>();
							// The DISTRICT key holds column 1, PROVINCE holds the province name from
							// column 2, and column 0 is the id.
							item.put(DISTRICT, name);
							item.put(PROVINCE, provinceName);
							item.put(VALUE, provinceId);
							provinceList.add(item);
							tcrs.moveNext();
						}
					}
					// No views are touched here; the filled list is handed over through
					// basicHandler with the FILL_CONTENT message.
					basicHandler.sendEmptyMessage(FILL_CONTENT);
				}
			}
		}
	}
	
	public void fillContent() {
		
		LayoutInflater inflater = LayoutInflater.from(this);
		String districtName = "";
		LinearLayout districtItem = null;
		// Collections.sort is stable, so rows in the same district keep the order the server sent.
		Collections.sort(provinceList, new DistrictComparator());
		// Clearing first lets this run again without duplicating the groups.
		districtList.removeAllViews();
		for (int i = 0; i < provinceList.size(); i++) {
			item = provinceList.get(i);
			
			// Relies on the sort: a header is inflated for the first row and when the district
			// name changes, so each district gets one group.
			if (districtItem == null || !districtName.equals(item.get(DISTRICT))) {
				districtItem = (LinearLayout)inflater.inflate(R.layout.center_district_item, null);
				((TextView)districtItem.findViewById(R.id.district_name)).setText(item.get(DISTRICT));
				districtList.addView(districtItem);
				districtName = item.get(DISTRICT);
			}
			
			TextView provinceItem = new TextView(this);
			provinceItem.setText(item.get(PROVINCE));
			provinceItem.setTextColor(Color.WHITE);
			provinceItem.setTextSize(18);
			provinceItem.setPadding(0, 5, 10, 5);
			// The id is stored on the view itself, so each click reads its own row's id rather
			// than the shared item field.
			provinceItem.setTag(item.get(VALUE));
			provinceItem.setOnClickListener(new View.OnClickListener(){
				public void onClick(View arg0) {
					SystemHUB.switchToWnd("ctrlist", Integer.valueOf((String) arg0.getTag())
		                  .intValue(), "营业部列表", "", SalesCenterList.this);
				}
			});
			((LinearLayout)districtItem.findViewById(R.id.province_list)).addView(provinceItem);
		}
	}
	
	protected class DistrictComparator implements Comparator {

		public int compare(Object lhs, Object rhs) {
			Map newValue = (Map)lhs;
			Map oldValue = (Map)rhs;
			// Orders rows by the natural String order of their district names, which puts equal
			// districts next to each other for fillContent's grouping.
			return ((String)newValue.get(DISTRICT)).compareTo((String)oldValue.get(DISTRICT));
		}
	}

}
