/*
 * Builds the inherited query request from the trade info and the login record's fundid, first
 * rewinding that record set when its cursor is at end.
 */
package com.lorvoza.android.ui;

import com.talvirex.utils.TCRS;
import com.lorvoza.android.system.SystemHUB;

public class CreditLimitQuery extends CommonTradeQuery{
	
	@Override
	public Object buildRequestData() {
		TCRS tcs = SystemHUB.getTradeLoginRes();
		if (tcs.IsEof())
			tcs.moveFirst();
		
		StringBuilder ret = new StringBuilder(String.valueOf(m_strReqUrl));		
		ret.append("&").append(SystemHUB.m_tradeInfo);				
		ret.append("&fundid=").append(tcs.toString("fundid"));
				
		return ret.toString();
	}
}
