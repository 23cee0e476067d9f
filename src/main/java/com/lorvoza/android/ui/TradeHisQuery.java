package com.lorvoza.android.ui;

/** A trade table over a date range: the page's request plus the dates picked in DateRangePicker. */
public class TradeHisQuery extends CommonTradeQuery {
	@Override
	public Object buildRequestData() {
		return super.buildRequestData() + "&strdate=" + getIntent().getStringExtra(DateRangePicker.STARTDATE)
				+ "&enddate=" + getIntent().getStringExtra(DateRangePicker.ENDDATE);
	}
}
