/*
 * Query screen that lists collateral positions for a transfer direction chosen in a spinner,
 * placed first in the title bar. Each selection reruns the inherited query with the spinner
 * position as busiflag. A row tap passes that row's code, name, balance and secuid, together with
 * the direction, to the collateraltransfer window.
 */
package com.lorvoza.android.ui;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.talvirex.utils.TCRS;
import com.lorvoza.android.R;
import com.lorvoza.android.system.SystemHUB;

import java.util.Map;

public class CollateralTransferQuery extends CommonTradeQuery{
	public Spinner directionSpinner;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The spinner is created in code and uses the same direction array as CollateralTransfer,
		// so positions agree between the two screens.
		directionSpinner = new Spinner(this);
		ViewGroup.LayoutParams param = new  ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		directionSpinner.setLayoutParams(param);
		
		ArrayAdapter<CharSequence> tempAdapter = ArrayAdapter.createFromResource(this,
                R.array.trans_steps_cc, android.R.layout.simple_spinner_item);
		
		tempAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		directionSpinner.setAdapter(tempAdapter);
		
		directionSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				makeRequest();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
			
		});
		
		LinearLayout ll = (LinearLayout)findViewById(R.id.title_ll);
		// Index 0 places the spinner before any view already in the title layout.
		ll.addView(directionSpinner, 0);
	}

	@Override
	public Object buildRequestData() {
		TCRS tcs = SystemHUB.getTradeLoginRes();
		// Rewinds the login records when the cursor is at end of data, so that fundid is read from
		// the first record.
		if (tcs.IsEof())
			tcs.moveFirst();
		
		StringBuilder ret = new StringBuilder(String.valueOf(m_strReqUrl));		
		ret.append("&").append(SystemHUB.m_tradeInfo);				
		ret.append("&fundid=").append(tcs.toString("fundid"));
		ret.append("&poststr=0").append("&count=999");
		// ArrayAdapter item ids equal positions, so busiflag is 0 for the first direction and 1
		// for the second.
		ret.append("&busiflag=").append(directionSpinner.getSelectedItemId());		
				
		return ret.toString();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Field numbers follow the order of the displayed columns: 0, 1, 3 and 10 are read as
		// code, name, balance and secuid, and the list id serves as the record index.
		String stkcode = getSelectedFieldVal((int)id, 0);
		String stkname = getSelectedFieldVal((int)id, 1);
		String balance = getSelectedFieldVal((int)id, 3);
		String secuid = getSelectedFieldVal((int)id, 10);
		
		Bundle info = new Bundle();
		info.putString("stkcode", stkcode);
		info.putString("stkname", stkname);
		info.putString("balance", balance);
		info.putString("secuid", secuid);
		info.putInt("busiflag", (int)directionSpinner.getSelectedItemId());

		String r = "creditflag=5&creditid=0";
		// The first direction sends creditflag=5 and any other sends creditflag=6; the default set
		// above is always replaced.
		if (directionSpinner.getSelectedItemId() == 0) { // 转入
			r = "creditflag=5&creditid=0";
		} else { // 转出
			r = "creditflag=6&creditid=0";
		}
		
		SystemHUB.switchToWnd("collateraltransfer", -1, "担保品划转", r, this, info);
	}
	
	/**
	 * 从查询结果中取得选中项指定字段的值
	 */
	public String getSelectedFieldVal(int pos, int fieldNo) {
		// Each record maps a field id to a map whose value entry holds the text. A missing record
		// or field gives null, and fieldNo must be within fieldids.
		Map<String,Object> record = recList.get(pos);
		String str = null;
		if (record != null) {
			Map<String,Object> rec = (Map<String,Object>)record.get(fieldids[fieldNo]);
			if (rec != null)
				str = (String)rec.get("value");
		}
		
		return str;
	}
}
