/*
 * Shows a quote screen for one security: a ten-row order book, a block of summary figures, and two
 * switchable chart pairs (intraday price over volume, daily candles over volume). buildRequestData
 * adds a fixed field list to the request URL, and parseRequestData splits the reply into result
 * sets. parseData and parseQuote then fill recList, stkBasicInfo, the chart series and the stock
 * fields, and post FILL_CONTENT so that fillContent binds them to the views on the UI thread.
 * Tapping an order-book row starts a buy or sell at that row's price. tradeType, quote and
 * m_stkCode survive recreation through the saved state, and redirectAfterTradeLogin reuses them.
 */
package com.lorvoza.android.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talvirex.quote.ENOFloat;
import com.talvirex.utils.TCRS;
import com.lorvoza.android.R;
import com.lorvoza.android.param.DialogParam;
import com.lorvoza.android.system.SystemHUB;
import com.lorvoza.android.utils.QuoteAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class QuoteList extends AutoRefreshActivity implements OnItemClickListener{
	public ListView quotes;
	/**
	 * Order-book rows, one getQuoteItem map per row; parseQuote replaces this list rather than
	 * clearing it.
	 */
	public List<Map<String, Object>> recList = new ArrayList<Map<String, Object>>();
	/**
	 * Summary entries built by CompInfoView.buildColorText, in the order they are displayed;
	 * parseQuote clears this list in place.
	 */
	public ArrayList stkBasicInfo = new ArrayList();
	public CompInfoView basicInfo;
	/**
	 * Keys that match TITLE, QUOTE and NUM, paired index by index with viewIds: "t" fills
	 * R.id.name, "q" fills R.id.value and "n" fills R.id.num.
	 */
	public String[] showFields = new String[]{"t", "q", "n"};
	public int[] viewIds = new int[]{R.id.name, R.id.value, R.id.num};
	public String m_stock, m_stockName, m_stkCode;
	public int m_stockType;
	public int m_marketId;
	public ENOFloat m_currPrice;
	public int tradeType;
	public String quote;
	/**
	 * Keys of each getQuoteItem row map; TITLE and QUOTE are also the bundle keys under which
	 * tradeType and quote are saved.
	 */
	public final static String TITLE = "t";
	public final static String QUOTE = "q";
	public final static String NUM = "n";
	/**
	 * The intraday pair (price over volume) and the daily pair (K-line over volume); btn0 switches.
	 * The hidden pair is INVISIBLE, not GONE, so that it keeps its width and is fed for it.
	 */
	public LineView priceChart;
	public HistogramView volumeChart;
	public CandleStickView candleChart;
	public ReferenceView dayVolumeChart;
	public LinearLayout minuteCharts, dayCharts;
	/** The minute series, the daily bars and the news marks of the reply, and the previous close. */
	public TCRS minutes, days, news;
	/**
	 * Taken from field 4 of the quote record in parseData and passed to TimeDivsionChart.feed as
	 * the baseline.
	 */
	public float prevClose;
	public QuoteList() {
		
	}

	@Override
	public Object buildRequestData() {
		// The request string is rebuilt on every call: the base URL from m_strReqUrl plus a fixed
		// list of field numbers.
		StringBuffer buffSumbit = new StringBuffer();
		buffSumbit.append(m_strReqUrl);
		buffSumbit.append("&field=1|2|3|4|11|13|14|15|16|17|18|32|29|30|50|51|52|53|54|55|56|57|58|59|70|71|72|73|74|75|76|77|78|79");
		return buffSumbit.toString();
	}

	@Override
	public void parseRequestData(byte[] bufRcved, boolean isError) {
		// The base class handles the reply first; m_isRefresh is set even when an error path below
		// returns.
		super.parseRequestData(bufRcved, isError);
		m_isRefresh = true;
		if (isError) {
			DialogParam dp = new DialogParam();
			dp.clear();
			dp.setActivity(0);
			dp.setReqCode(0);
			dp.setTitleId(R.string.query_fail_title);
			dp.setMsg(SystemHUB.getCommServ().getErrorMessage());
			dp.setMainThread(false);
			showAlert(dp);
			return;
		}
		// mrs[0] is the quote record, checked here before parseData reads it; any later sets hold
		// chart data.
		TCRS[] mrs = TCRS.buildMRS(bufRcved, 0);
		TCRS rs = mrs[0];
		if(rs.IsError()) {
			DialogParam dp = new DialogParam();
			dp.clear();
			dp.setActivity(0);
			dp.setReqCode(0);
			dp.setTitleId(R.string.query_fail_title);
			dp.setMsg(rs.getErrMsg());
			dp.setMainThread(false);
			showAlert(dp);
			return;
		}
		parseData(mrs);
		// Only a successful parse posts FILL_CONTENT; each error path returns after its alert,
		// leaving the earlier content on screen.
		basicHandler.sendEmptyMessage(FILL_CONTENT);
	}

	@Override
	public void fillContent() {
		// A new adapter is built on every fill, over the list that parseQuote just built.
		QuoteAdapter adapter = new QuoteAdapter(this, recList, R.layout.quote_item, showFields, viewIds);
		quotes.setAdapter(adapter);
		basicInfo.clearConent();
		basicInfo.addContent(stkBasicInfo, 3);
		basicInfo.invalidate();
		// The charts are fed only after parseData has set minutes, which it sets together with
		// days.
		if (minutes != null) {
			TimeDivsionChart.feed(minutes, prevClose, priceChart, volumeChart);
			TechChartView.feed(days, candleChart, dayVolumeChart);
		}
		if (news != null && news.getRecords() > 0) {
			// minute slot -> news id; the first mark's row gives the date and the security
			Hashtable<String, String> marks = new Hashtable<String, String>();
			// If two marks share a slot, the later id replaces the earlier one.
			for (news.moveFirst(); !news.IsEof(); news.moveNext())
				marks.put(news.toString("slot"), news.toString("id"));
			// The loop leaves the cursor past the last row, so it is rewound here for setInfoRadar
			// to read the first row.
			news.moveFirst();
			priceChart.setInfoRadar(marks, news);
		}
	}

	/**
	 * Stacks two charts vertically with height 0 and weights 2 and 1, so the upper one takes two
	 * thirds of the height: 300 px splits into 200 and 100.
	 */
	public LinearLayout chartPair(ChartView upper, ChartView lower) {
		LinearLayout pair = new LinearLayout(this);
		pair.setOrientation(LinearLayout.VERTICAL);
		pair.addView(upper, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 2));
		pair.addView(lower, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		return pair;
	}

	@Override
	public void btn0OnClick() {
		// showDays is true while the daily pair is hidden. The two pairs always have opposite
		// visibility, and the button names the view it will switch to.
		boolean showDays = dayCharts.getVisibility() != View.VISIBLE;
		dayCharts.setVisibility(showDays ? View.VISIBLE : View.INVISIBLE);
		minuteCharts.setVisibility(showDays ? View.INVISIBLE : View.VISIBLE);
		btn0.setText(showDays ? R.string.chart_minutes : R.string.chart_days);
	}

	@Override
	public void setBtnsText() {
		super.setBtnsText();
		// Matches the minute pair that onCreate shows first.
		btn0.setText(R.string.chart_days);
	}
	
	/**
	 * Builds one order-book row: the title, a price cell and a size cell. A price of 0 or less
	 * shows "--" in white. Otherwise the price is stored with fiducial beside it. The size is
	 * always shown as text in yellow.
	 */
	public Map<String, Object> getQuoteItem(String title, ENOFloat quote, ENOFloat fiducial, int maxNum) {
		Map<String, Object> value = new HashMap<String, Object>();
		value.put(TITLE, title);
		Map<String, Object> values = new HashMap<String, Object>();
		if(quote.m_nValue > 0) {
			values.put("value", quote);
			values.put("fiducial", fiducial);
			value.put(QUOTE, values);
		} else {
			values.put("value", "--");
			values.put("color", Color.WHITE);
			value.put(QUOTE, values);
		}
		values = new HashMap<String, Object>();
		values.put("value", String.valueOf(maxNum));
		values.put("color", Color.YELLOW);
		value.put(NUM, values);
		return value;		
	}

	public void parseData(TCRS[] mrs) {
		TCRS rs = mrs[0];
		if(rs.IsError()) {
			DialogParam dp = new DialogParam();
			dp.clear();
			dp.setActivity(0);
			dp.setReqCode(0);
			dp.setTitleId(R.string.query_fail_title);
			dp.setMsg(rs.getErrMsg());
			dp.setMainThread(false);
			showAlert(dp);
			return;
		}
		if (rs != null && rs.getRecords() > 0) {
			rs.moveTo(0);
			int num = rs.getShortInt(0);
			if (num == 3) {
			} else {
				num = rs.getShortInt(1);
			}
			m_stockName = rs.toString(3);
			// Code and exchange id joined by a dot: code 123 with exchid 4 gives "123.4".
			m_stkCode = rs.toString("code") +"."+ rs.getShortInt("exchid");
			parseQuote(rs);
			// Chart data is replaced only when the reply has at least three sets, with the news
			// marks as an optional fourth. A shorter reply leaves the earlier chart data in place.
			if (mrs.length > 2) {
				prevClose = Float.parseFloat(rs.getENOFloat(4).toString());
				minutes = mrs[1];
				days = mrs[2];
				news = mrs.length > 3 ? mrs[3] : null;
			}
		} else {
			DialogParam dp = new DialogParam();
			dp.clear();
			dp.setActivity(0);
			dp.setReqCode(0);
			dp.setTitleId(R.string.query_fail_title);
			dp.setMsg("无此股票数据");
			dp.setMainThread(false);
			showAlert(dp);
			return;
		}	
	}
	
	public void parseQuote(TCRS rs) {
		// Both lists are emptied before the record check, so an empty response leaves an empty
		// display rather than stale figures. recList is a new list: the order book keeps showing
		// the old one until fillContent, on the UI thread, takes this one.
		stkBasicInfo.clear();
		recList = new ArrayList<Map<String, Object>>();
		if (rs.getRecords() <= 0) {
			return;
		}
		rs.moveTo(0);
		// Fixed positions: 4–13 hold the summary figures, and 14–33 hold alternating price and
		// size for five buy levels and then five sell levels.
		ENOFloat lastClose = rs.getENOFloat(4);
		ENOFloat open = rs.getENOFloat(5);
		ENOFloat hight = rs.getENOFloat(6);
		ENOFloat low = rs.getENOFloat(7);
		ENOFloat newPrice = rs.getENOFloat(8);
		ENOFloat totalAmount = rs.getENOFloat(9);
		ENOFloat totalMoney = rs.getENOFloat(10);
		ENOFloat avgPrice = rs.getENOFloat(11);
		ENOFloat weiBi = rs.getENOFloat(12);
		ENOFloat liangBi = rs.getENOFloat(13);
		
		ENOFloat nlBuyPrice0 = rs.getENOFloat(14);
		// Sizes use integer division by 100, which truncates: 1250 becomes 12.
		int nlBuySize0 = rs.getInt(15)/100;
		ENOFloat nlBuyPrice1 = rs.getENOFloat(16);
		int nlBuySize1 = rs.getInt(17)/100;
		ENOFloat nlBuyPrice2 = rs.getENOFloat(18);
		int nlBuySize2 = rs.getInt(19)/100;
		ENOFloat nlBuyPrice3 = rs.getENOFloat(20);
		int nlBuySize3 = rs.getInt(21)/100;
		ENOFloat nlBuyPrice4 = rs.getENOFloat(22);
		int nlBuySize4 = rs.getInt(23)/100;
		ENOFloat nlSellPrice0 = rs.getENOFloat(24);
		int nlSellSize0 = rs.getInt(25)/100;
		ENOFloat nlSellPrice1 = rs.getENOFloat(26);
		int nlSellSize1 = rs.getInt(27)/100;
		ENOFloat nlSellPrice2 = rs.getENOFloat(28);
		int nlSellSize2 = rs.getInt(29)/100;
		ENOFloat nlSellPrice3 = rs.getENOFloat(30);
		int nlSellSize3 = rs.getInt(31)/100;
		ENOFloat nlSellPrice4 = rs.getENOFloat(32);
		int nlSellSize4 = rs.getInt(33)/100;
		m_currPrice = newPrice;
		m_marketId = rs.getShortInt(0);
		m_stockType = rs.getShortInt(1);
		m_stockName = rs.toString(3);
		m_stock = rs.toString(2);
		// A raw difference of the two values; the change and the percentage below both start from
		// it.
		int subPrice = newPrice.m_nValue - lastClose.m_nValue;
		// Type 2 gets no order-book rows, so its list stays empty.
		if(m_stockType != 2) {
			// The deepest sell level comes first, down to the best sell, then the best buy down to
			// the deepest buy. Sell rows therefore take ids 0–4 and buy rows 5–9, which
			// onItemClick relies on.
			recList.add(getQuoteItem("卖五", nlSellPrice4, lastClose, nlSellSize4));
			recList.add(getQuoteItem("卖四", nlSellPrice3, lastClose, nlSellSize3));
			recList.add(getQuoteItem("卖三", nlSellPrice2, lastClose, nlSellSize2));
			recList.add(getQuoteItem("卖二", nlSellPrice1, lastClose, nlSellSize1));
			recList.add(getQuoteItem("卖一", nlSellPrice0, lastClose, nlSellSize0));
			recList.add(getQuoteItem("买一", nlBuyPrice0, lastClose, nlBuySize0));
			recList.add(getQuoteItem("买二", nlBuyPrice1, lastClose, nlBuySize1));
			recList.add(getQuoteItem("买三", nlBuyPrice2, lastClose, nlBuySize2));
			recList.add(getQuoteItem("买四", nlBuyPrice3, lastClose, nlBuySize3));
			recList.add(getQuoteItem("买五", nlBuyPrice4, lastClose, nlBuySize4));
		}
		String value;
		int txtColor;
		if (newPrice.m_nValue > 0) {
			value = newPrice.toString();
		} else {
			value = "--";
		}
		txtColor = ChartView.getTextColor(newPrice.m_nValue, lastClose.m_nValue);
		stkBasicInfo.add(CompInfoView.buildColorText("最新", value, txtColor, ""));
		
		if (avgPrice.m_nValue > 0) {
			value = avgPrice.toString();
		} else {
			value = "--";
		}
		txtColor = ChartView.getTextColor(avgPrice.m_nValue, lastClose.m_nValue);
		stkBasicInfo.add(CompInfoView.buildColorText("均价", value, txtColor, ""));
		
		if (newPrice.m_nValue > 0) {
			// With no last price, a positive best buy equal to the best sell stands in as the
			// price. Otherwise the change shows "--" with colour 0.
			ENOFloat zhangdie = new ENOFloat(subPrice, newPrice.m_nUnit);
			value = zhangdie.toString();
			txtColor = ChartView.getTextColor(zhangdie.m_nValue, 0);
		} else if (nlBuyPrice0.m_nValue > 0 && nlBuyPrice0.m_nValue == nlSellPrice0.m_nValue) {
			ENOFloat zhangdie = new ENOFloat(nlBuyPrice0.m_nValue - lastClose.m_nValue, nlBuyPrice0.m_nUnit);
			value = zhangdie.toString();
			txtColor = ChartView.getTextColor(zhangdie.m_nValue, 0);
		} else {
			value = "--";
			txtColor = 0;
		}
		stkBasicInfo.add(CompInfoView.buildColorText("涨跌", value, txtColor, ""));
		
		value = lastClose.toString();
		stkBasicInfo.add(CompInfoView.buildColorText("昨收", value, 0, ""));
		
		if (newPrice.m_nValue > 0 && lastClose.m_nValue != 0) {
			// Scaled by 10000 and built with unit 2 to read as a percentage: a change of 50 on a
			// close of 1000 gives 500. Without a previous close (0) it shows "--".
			ENOFloat range = new ENOFloat(subPrice * 10000 / lastClose.m_nValue, 2);
			value = range.toString();
			txtColor = ChartView.getTextColor(range.m_nValue, 0);
		} else if (lastClose.m_nValue != 0 && nlBuyPrice0.m_nValue > 0 && nlBuyPrice0.m_nValue == nlSellPrice0.m_nValue) {
			ENOFloat range = new ENOFloat((nlBuyPrice0.m_nValue - lastClose.m_nValue) * 10000 / lastClose.m_nValue, 2);
			value = range.toString();
			txtColor = ChartView.getTextColor(range.m_nValue, 0);
		} else {
			value = "--";
			txtColor = 0;
		}
		// The percent sign is appended in every branch, so a missing value shows as "--%".
		value += "%";
		stkBasicInfo.add(CompInfoView.buildColorText("幅度", value, txtColor, ""));
		
		if (open.m_nValue > 0) {
			value = open.toString();
		} else {
			value = "--";
		}
		txtColor = ChartView.getTextColor(open.m_nValue, lastClose.m_nValue);
		stkBasicInfo.add(CompInfoView.buildColorText("今开", value, txtColor, ""));
		
		// Volume and turnover are formatted by toMoney with no "--" check.
		value = totalAmount.toMoney();
		stkBasicInfo.add(CompInfoView.buildColorText("总手", value, 0, ""));
		
		// The high, like the low below, is shown only once there is an opening price.
		if (open.m_nValue > 0) {
			value = hight.toString();
		} else {
			value = "--";
		}
		txtColor = ChartView.getTextColor(hight.m_nValue, lastClose.m_nValue);
		stkBasicInfo.add(CompInfoView.buildColorText("最高", value, txtColor, ""));
		
		value = totalMoney.toMoney();
		stkBasicInfo.add(CompInfoView.buildColorText("金额", value, 0, ""));

		if (open.m_nValue > 0) {
			value = low.toString();
		} else {
			value = "--";
		}
		txtColor = ChartView.getTextColor(low.m_nValue, lastClose.m_nValue);
		stkBasicInfo.add(CompInfoView.buildColorText("最低", value, txtColor, ""));

		// The ratio is shown when there is an opening price or when the best buy matches the best
		// sell.
		if (open.m_nValue > 0 || (nlBuyPrice0.m_nValue > 0 && nlBuyPrice0.m_nValue == nlSellPrice0.m_nValue)) {
			value = weiBi.toString();
		} else {
			value = "--";
		}
		txtColor = ChartView.getTextColor(weiBi.m_nValue, 0);
		stkBasicInfo.add(CompInfoView.buildColorText("委比", value, txtColor, ""));
		
		value = liangBi.toString();
		stkBasicInfo.add(CompInfoView.buildColorText("量比", value, 0, ""));
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Restores the values that onSaveInstanceState stored under "t", "q" and "c".
		if(savedInstanceState != null) {
			tradeType = savedInstanceState.getInt(TITLE);
			quote = savedInstanceState.getString(QUOTE);
			m_stkCode = savedInstanceState.getString("c");
		}
		basicInfo = new CompInfoView(this);
		super.onCreate(savedInstanceState, R.layout.quotelist);
		FrameLayout info = (FrameLayout)findViewById(R.id.basic);
		info.addView(basicInfo);
		quotes = (ListView)findViewById(R.id.newquotes);
		quotes.setOnItemClickListener(this);
		FrameLayout charts = (FrameLayout) findViewById(R.id.charts);
		// Both pairs overlap in one FrameLayout; the daily pair is added last and starts hidden.
		minuteCharts = chartPair(priceChart = new LineView(this), volumeChart = new HistogramView(this));
		dayCharts = chartPair(candleChart = new CandleStickView(this), dayVolumeChart = new ReferenceView(this));
		dayCharts.setVisibility(View.INVISIBLE);
		charts.addView(minuteCharts);
		charts.addView(dayCharts);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// rows after the fifth (buy side) sell, the sell side rows buy
		if(id > 4) {
			tradeType = 1;
		} else {
			tradeType = 0;
		}
		// Reads the price text the row shows, which is "--" for an empty level.
		TextView txt = (TextView)view.findViewById(R.id.value);
		quote = txt.getText().toString();
		goToBuySale(tradeType, m_stkCode, m_stkCode, quote);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt(TITLE, tradeType);
		outState.putString(QUOTE, quote);
		outState.putString("c", m_stkCode);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void redirectAfterTradeLogin() {
		if(SystemHUB.isTradeLogin()) {
			// Reuses the side and price from the last tap or the restored state; nothing happens
			// if the trade login did not succeed.
			goToBuySale(tradeType, m_stkCode, null, quote);
		}
	}

}
