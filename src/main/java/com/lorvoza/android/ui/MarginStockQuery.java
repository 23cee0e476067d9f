/*
 * Lists stock holdings for repayment and, on click, opens the stockpayment window with the code
 * from column 0 of the row. The request adds trade info and the fund id from the login result.
 */
package com.lorvoza.android.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.talvirex.utils.TCRS;
import com.lorvoza.android.system.SystemHUB;

import java.util.Map;

public class MarginStockQuery extends CommonTradeQuery {
	public String stkCode;
	
	public String getSelectedStkCode(int pos) {
		Map<String, Object> item = recList.get(pos);
		if (item != null) {
			Map<String, Object> cell = (Map<String, Object>) item.get(fieldids[0]);
			if (cell != null) {
				return (String) cell.get("value");
			}
		}
		return null;
	}
	
	@Override
	public Object buildRequestData() {
		TCRS fund = SystemHUB.getTradeLoginRes();
		// The cursor is rewound when it sits at the end so that toString reads a record; the login
		// result must be non-null.
		if (fund.IsEof()) {
			fund.moveFirst();
		}
		return m_strReqUrl + "&" + SystemHUB.m_tradeInfo + "&fundid=" + fund.toString("fundid");
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The row id, cast to int, is used as the index into recList.
		stkCode = getSelectedStkCode((int) id);
		Bundle bundle = new Bundle();
		bundle.putString("stkcode", stkCode);
		SystemHUB.switchToWnd("stockpayment", -1, "卖券还款",
				"tc_mfuncno=500&tc_sfuncno=4&creditid=0&creditflag=7",
				MarginStockQuery.this,
				bundle);
	}
}
