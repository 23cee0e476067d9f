/*
 * Lets the user keep a list of sales centres and choose a default one, with the full centre list
 * fetched from the server. onCreate reads the saved list and the saved default from SystemHUB
 * parameter records, shows them in selectedCtr, and wires the search, add, set-default and delete
 * buttons. makeRequest, buildRequestData, parseRequestData and parseResponse drive a single
 * request whose response fills salesCtrList, which fillContent shows in allCtr. Each change to the
 * saved list is written back through saveSelectedCtr as two comma-joined strings, and the default
 * through saveDefaultCtr as a single code and name.
 */
package com.lorvoza.android.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.talvirex.utils.ENOUtils;
import com.talvirex.utils.TCRS;
import com.lorvoza.android.R;
import com.lorvoza.android.param.DialogParam;
import com.lorvoza.android.system.SystemHUB;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 投顾选择界面主 Activity
 * */
public class SalesCenterSetting extends BasicActivity {
	/**
	 * Map keys used by every centre map in this class: CTR_NAME holds the display name and
	 * CTR_CODE holds the centre code.
	 */
	public static final String CTR_NAME = "n";
	public static final String CTR_CODE = "c";
	/**
	 * Query string that buildRequestData returns while m_nStatus is 0; makeRequest sends nothing
	 * if it is null or empty.
	 */
	public String salesCtrReq;
	/**
	 * Centres from the server response, in response order; it stays empty until parseResponse
	 * runs, so search and add find nothing before then.
	 */
	public List<Map<String, String>> salesCtrList = new ArrayList<Map<String,String>>();
	public Spinner allCtr;
	public Spinner selectedCtr;
	/**
	 * Centres the user has saved; the delete handler refuses to go below one entry.
	 */
	public List<Map<String, String>> selectedCtrList;
	public String salesCtrCode;
	public String salesCtrName;
	/**
	 * Request state: 0 before any response, then set to 2 by parseResponse, after which no request
	 * is built or parsed again.
	 */
	public int m_nStatus;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		salesCtrReq = "tc_mfuncno=501&tc_sfuncno=17";
		m_nStatus = 0;
		// The default code and name come from the same records that saveDefaultCtr writes, so the
		// default chosen on an earlier visit is reselected below.
		salesCtrCode = SystemHUB.getParameter().getRecord(15);
		salesCtrName = SystemHUB.getParameter().getRecord(16);
		// 投顾选择主界面初始化
		super.onCreate(savedInstanceState, R.layout.sales_center_setting);
	    
	    allCtr = (Spinner)findViewById(R.id.all_ctr);
	    selectedCtr = (Spinner)findViewById(R.id.selected_ctr);
	    
	    // The spinner lists names in the same order as selectedCtrList, so a spinner position is
	    // also a list index; setSelectedCtr then selects the entry equal to the saved default, if
	    // there is one.
	    selectedCtrList = getSelectedCtr();
	    selectedCtr.setAdapter(getAdapter(selectedCtrList, this));
	    setSelectedCtr(salesCtrCode, salesCtrName, selectedCtrList, selectedCtr);
	    final EditText centerCode = (EditText)findViewById(R.id.center_code);
	    Button search = (Button)findViewById(R.id.search);
	    Button add = (Button)findViewById(R.id.add);
	    Button setDefault = (Button)findViewById(R.id.set_default);
	    Button delete = (Button)findViewById(R.id.delete);
	    
	    search.setOnClickListener(new OnClickListener()
	    {
			public void onClick(View arg0) {
				// The typed code must equal a CTR_CODE exactly; getIndex returns -1 when it does
				// not, or when no response has filled salesCtrList yet.
				String code = centerCode.getText().toString();
				int index = getIndex(code);
				if(index < 0)
				{
					showMessage(R.string.wrong_center_code);
					return;
				}
				allCtr.setSelection(index);
			}
	    });
	    
	    add.setOnClickListener(new OnClickListener()
	    {
			public void onClick(View arg0) {
				// A position in allCtr indexes salesCtrList directly, because fillContent builds
				// that adapter from this list in the same order. With no centre listed there is none.
				int pos = allCtr.getSelectedItemPosition();
				if(pos < 0)
					return;
				Map<String, String> selectedCtrMap = salesCtrList.get(pos);
				// contains compares maps by content, so a centre saved in an earlier session with
				// the same code and name counts as a duplicate.
				if(selectedCtrList.contains(selectedCtrMap))
					showMessage(R.string.duplicated_ctr);
				else 
				{
					showMessage(R.string.add_ctr_success);
					selectedCtrList.add(selectedCtrMap);
					selectedCtr.setAdapter(getAdapter(selectedCtrList, SalesCenterSetting.this));
					saveSelectedCtr(selectedCtrList);
				}
				// Runs for a duplicate too, so adding always makes the chosen centre the default;
				// saveDefaultCtr catches nothing itself, hence the try here.
				try {
					saveDefaultCtr(selectedCtrMap);
				} catch (Exception e) {
					showMessage(R.string.default_ctr_save_failed);
				}
			}
	    });
	    
	    setDefault.setOnClickListener(new OnClickListener()
	    {
			public void onClick(View arg0) {
				// Nothing is selected while no counsellor has been saved.
				int pos = selectedCtr.getSelectedItemPosition();
				if(pos < 0)
					return;
				// Writes the highlighted saved centre's code and name to the default records.
				Map<String, String> selectedCtrMap = selectedCtrList.get(pos);
				saveDefaultCtr(selectedCtrMap);
			}
	    });
	    
	    delete.setOnClickListener(new OnClickListener()
	    {
			public void onClick(View arg0) {
				// With one entry left the delete is refused, so the list never becomes empty and
				// selectedCtrList.get(0) below always has an entry.
				if(selectedCtrList.size() < 2)
				{
					showMessage(R.string.delete_warning);
					return;
				}
				int pos = (int)selectedCtr.getSelectedItemId();
				// The entry is read before removal so its code can still be compared with the
				// default afterwards.
				Map<String, String> selectedCtrMap = selectedCtrList.get(pos);
				try {
					selectedCtrList.remove(pos);
					selectedCtr.setAdapter(getAdapter(selectedCtrList, SalesCenterSetting.this));
					saveSelectedCtr(selectedCtrList);
					showMessage(R.string.delete_success);
				} catch (Exception e) {
					showMessage(R.string.delete_failed);
				}
				// If the removed centre was the default, the first remaining centre becomes the
				// new default; for example, with saved list A, B and default A, deleting A makes B
				// the default.
				String defaultCtrCode = SystemHUB.getParameter().getRecord(15);
				if(defaultCtrCode.equals(selectedCtrMap.get(CTR_CODE)))
				{
					Map<String, String> map = selectedCtrList.get(0);
					try {
						saveDefaultCtr(map);
					} catch (Exception e) {
						showMessage(R.string.default_ctr_save_failed);
					}
				}
			}
	    });
	}
	
	/**
	 * 获取 spinner 对应的 adapter
	 * @param list 原始的数据
	 * @param context 上下文对象
	 * @return 返回对应的adapter 
	 */
	public static ArrayAdapter<String> getAdapter(List<Map<String, String>> list, Context context)
	{
		// Only names go into the adapter, in list order, so spinner position i is list element i.
		List<String> nameList = new ArrayList<String>();
		for(int i = 0; i < list.size(); i++)
		{
			nameList.add(list.get(i).get(CTR_NAME));
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(
				context, 
				android.R.layout.simple_spinner_item, 
				nameList);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		return adapter;
	}
	
	/**
	 * 获取已经选中的投顾信息
	 * @return selected ctr map list, key: CTR_CODE, CTR_NAME
	 */
	public static List<Map<String, String>> getSelectedCtr()
	{
		List<Map<String, String>> list = new ArrayList<Map<String,String>>();
		String selectedCtrCodes = SystemHUB.getParameter().getRecord(29);
		String selectedCtrNames = SystemHUB.getParameter().getRecord(28);
		// A null or blank code record yields an empty list.
		if(selectedCtrCodes != null && !selectedCtrCodes.trim().equals("")){
			// Codes and names are stored as two comma-joined strings matched by position: codes
			// "A1,B2" with names "North,South" give {c=A1, n=North} and {c=B2, n=South}.
			String[] codeList = ENOUtils.split(selectedCtrCodes, ",");
			String[] nameList = ENOUtils.split(selectedCtrNames, ",");
			for(int i = 0; i < codeList.length; ++i) {
				Map<String, String> map = new HashMap<String, String>();
				// An empty piece leaves that key out of the map, and such a map cannot equal the
				// two-key map that setSelectedCtr looks for.
				if(!"".equals(codeList[i]))
					map.put(CTR_CODE, codeList[i]);
				if(!"".equals(nameList[i]))
					map.put(CTR_NAME, nameList[i]);
				list.add(map);
			}
		}
		return list;
	}
	
	/**
	 * Save the selected Counsellor List to Local Preference
	 * @param list selected counsellor map list
	 */
	public static void saveSelectedCtr(List<Map<String, String>> list)
	{
		String selectedCtrCodes = "";
		String selectedCtrNames = "";
		// Builds the two strings that getSelectedCtr reads back, adding a comma only before the
		// second and later items; maps {c=A1, n=North} and {c=B2, n=South} give "A1,B2" and
		// "North,South".
		for(int i = 0; i < list.size(); i++)
		{
			Map<String, String> map = list.get(i);
			if (selectedCtrCodes.length() > 0)
				selectedCtrCodes += ",";
			selectedCtrCodes += map.get(CTR_CODE);
			if (selectedCtrNames.length() > 0)
				selectedCtrNames += ",";
			selectedCtrNames += map.get(CTR_NAME);
		}
		// A failed save is only printed, so callers such as the add handler are not told about it.
		try
		{
			SystemHUB.getParameter().saveRecord(29, selectedCtrCodes);
			SystemHUB.getParameter().saveRecord(28, selectedCtrNames);
		}
		catch (Exception e)
		{
			SystemHUB.println(e.getMessage());
		}
	}
	
	/**
	 * save this map as default Counsellor
	 * @param map counsellor map
	 */
	public static void saveDefaultCtr(Map<String, String> map)
	{
		// Nothing is caught here; callers that want a message for a failed save wrap this call
		// themselves.
		SystemHUB.getParameter().saveRecord(15, map.get(CTR_CODE));
		SystemHUB.getParameter().saveRecord(16, map.get(CTR_NAME));
	}
	
	/**
	 * Selects the first list entry whose map equals a new map holding exactly this code and name,
	 * using HashMap equality; if none matches, the spinner keeps its current selection.
	 */
	public static void setSelectedCtr(String code, String name, List<Map<String, String>> list, Spinner spinner)
	{
		Map<String, String> selectedMap = new HashMap<String, String>();
		selectedMap.put(CTR_CODE, code);
		selectedMap.put(CTR_NAME, name);
		for(int i = 0; i < list.size(); i++)
		{
			if(selectedMap.equals(list.get(i)))
			{
				spinner.setSelection(i);
				return;
			}
		}
	}
	
	/**
	 * 按键扑捉
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Key handling is left entirely to BasicActivity.
		return super.onKeyDown(keyCode, event);
	}

	//发出投顾列表请求
	public void makeRequest() {
		// Sends only while m_nStatus is 0, so once a response has been parsed no further request
		// goes out; the activity registers itself with the communication service and shows
		// progress.
		if(m_nStatus == 0 &&
				salesCtrReq != null && !salesCtrReq.equals(""))
		{
			SystemHUB.getCommServ().setCommand(this, this, this);
			basicHandler.sendEmptyMessage(SHOW_PROGRESS);
		} 
	}
	
	//当通信模块收到数据回报后，调用此方法，并把返回的数据传进来。
	public void parseRequestData(byte[] data, boolean bException)
	{
		// On error an alert shows the communication service's message and nothing is parsed;
		// otherwise parseResponse fills salesCtrList before FILL_CONTENT is posted to
		// basicHandler.
		super.parseRequestData(data, bException);
		SystemHUB.RequestState = 2;
		if(bException)
		{
			DialogParam param = new DialogParam(); 
			param.clear(); 
			param.setActivity(0); 
			param.setReqCode(0); 
			param.setTitleId(R.string.title);
			param.setMsg(SystemHUB.getCommServ().getErrorMessage());
			param.setMainThread(false); 
			showAlert(param); 
		}
		else
		{
			parseResponse(data);
			basicHandler.sendEmptyMessage(FILL_CONTENT);
		}
	}
	
	//解析返回的投顾机构列表
	public void parseResponse(byte[] data)
	{
		// Only the first response is read; m_nStatus becomes 2 even when the record set reports an
		// error, so a failed list is not fetched again from here.
		if(m_nStatus < 2)//投顾信息
		{
			TCRS rsTemp = new TCRS(data);
			if(!rsTemp.IsError())
			{
				// Each record becomes a map of org_name and org_code appended to salesCtrList,
				// keeping server order.
				for(rsTemp.moveFirst(); !rsTemp.IsEof(); rsTemp.moveNext())
				{
					Map<String, String> map = new HashMap<String, String>();
					map.put(CTR_NAME, rsTemp.toString("org_name"));
					map.put(CTR_CODE, rsTemp.toString("org_code"));
					salesCtrList.add(map);
				}
			}
			else
				SystemHUB.println(rsTemp.getErrMsg());
			m_nStatus = 2;
		}
	}
	
	public Object buildRequestData() {
		// Returns an empty string once a response has been parsed.
		if(m_nStatus == 0)
			return salesCtrReq;
		return "";
	}
	
	public void fillContent()
	{
		// Rebuilds allCtr from salesCtrList, keeping spinner positions aligned with list indexes
		// for the add handler.
		allCtr.setAdapter(getAdapter(salesCtrList, this));
	}
	
	public int getIndex(String code)
	{
		// Linear search by code that returns the index of the first match, or -1 if there is none.
		for(int i = 0; i < salesCtrList.size(); i++)
		{
			if(code.equals(salesCtrList.get(i).get(CTR_CODE)))
				return i;
		}
		return -1;
	}
}
