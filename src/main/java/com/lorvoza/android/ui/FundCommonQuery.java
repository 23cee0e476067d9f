package com.lorvoza.android.ui;

import com.lorvoza.android.system.SystemHUB;

/** A fund trade table: the page's request with the trade session and the login's fund account. */
public class FundCommonQuery extends CommonTradeQuery {
	@Override
	public Object buildRequestData() {
		return super.buildRequestData() + "&fundid=" + SystemHUB.getTradeLoginRes().toString("fundid");
	}
}
