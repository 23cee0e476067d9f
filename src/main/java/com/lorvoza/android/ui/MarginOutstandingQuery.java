/*
 * Lists outstanding margin positions through the base query. A click takes the stock code from
 * column 6 of the row and opens a repay window picked by the tradetype extra, passing the code in
 * a Bundle.
 */
package com.lorvoza.android.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.lorvoza.android.system.SystemHUB;

import java.util.Map;

public class MarginOutstandingQuery extends CommonTradeQuery {
	public String tradeType;
	public String stkCode;
	
	public String getSelectedStkCode(int pos) {
		// Each row maps a field id to a cell map whose "value" holds the text; the result is null
		// when the row or cell is missing.
		Map<String, Object> item = recList.get(pos);
		if (item != null) {
			Map<String, Object> cell = (Map<String, Object>) item.get(fieldids[6]);
			if (cell != null) {
				return (String) cell.get("value");
			}
		}
		return null;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tradeType = getIntent().getStringExtra("tradetype");
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The row id, cast to int, is used as the index into recList.
		stkCode = getSelectedStkCode((int) id);
		Bundle bundle = new Bundle();
		bundle.putString("stkcode", stkCode);
		// Any other tradetype makes a click do nothing.
		if ("buytorepay".equals(tradeType)) {
			SystemHUB.switchToWnd("buytorepay", -1, "买券还券",
					"tc_mfuncno=500&tc_sfuncno=4&creditid=0&creditflag=2",
					MarginOutstandingQuery.this,
					bundle);
		} else if ("stocktorepay".equals(tradeType)) {
			SystemHUB.switchToWnd("stocktorepay", -1, "现券还券",
					"tc_mfuncno=500&tc_sfuncno=4&creditid=0&creditflag=4",
					MarginOutstandingQuery.this,
					bundle);
		}
	}
}
