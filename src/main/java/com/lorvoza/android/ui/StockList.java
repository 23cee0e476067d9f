/*
 * Shows a scrollable quote list with a fixed first column and a sliding window of three more
 * columns, plus banner headers that match the window. parseRequestData decodes a reply into a
 * TCRS, fillData turns each record into a row map in a new recList, and a FILL_CONTENT message
 * leads to fillContent, which binds that list through a fresh QuoteAdapter. Left and right D-pad
 * keys or a horizontal swipe shift leftCol through moveCol, which rebinds the list and relabels
 * the banner. Scrolling turns m_isRefresh off until the list is idle again, and tapping a row
 * opens its intraday chart.
 */
package com.lorvoza.android.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;

import com.talvirex.quote.ENOFloat;
import com.talvirex.utils.TCRS;
import com.lorvoza.android.R;
import com.lorvoza.android.param.DialogParam;
import com.lorvoza.android.system.SystemHUB;
import com.lorvoza.android.utils.Constants;
import com.lorvoza.android.utils.QuoteAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class StockList extends AutoRefreshActivity implements OnScrollListener,OnTouchListener {

	/**
	 * Field names of the four shown columns: index 0 is always fieldNames[0], and after moveCol
	 * indexes 1 to 3 are fieldNames[1+leftCol] to fieldNames[3+leftCol].
	 */
	public String[] showFields = new String[4];
	// column view ids inside each list item
	public int[] viewIds = new int[]{
			R.id.item_field0,R.id.item_field1,R.id.item_field2,R.id.item_field3
	};

	/**
	 * Offset of the sliding column window, kept by moveCol between 0 and bannerFields.length-4;
	 * with 10 banner fields it ranges 0 to 6, and at 6 the window shows fields 7 to 9.
	 */
	public int leftCol = 0;
	public TextView field0,field1,field2,field3;
	public String[] bannerFields;
	public ListView stockList;
	public List<Map<String,Object>> recList = null;
	/**
	 * Set only in onKeyDown, so a swipe shift restores the position last captured there.
	 */
	public int lastFirstVisiblePosition;
	public String selectedStckCode;
	public Vector<String> longStkCode = new Vector<String> ();
	public String m_wMarketID;
	public String m_wSort;
	public String m_wType;
	public int m_bDirect;

	public static String[] command = {"个股资讯","添加股票","删除股票","位置上移","位置下移","买入委托","卖出委托"};
	public String[] menu = {"添加自选","买入委托","卖出委托","所有排序","正序/逆序","改变市场","改变类型","排序方式"};

	@Override
	public void fillContent() {
		// A new adapter is needed because fillData replaces recList with a new object instead of
		// changing the old one.
		stockList.setAdapter(new QuoteAdapter(this,recList,R.layout.stock_list_item,showFields,viewIds));
		hideMainProgressBar();
	}
	/**
	 * For the change-column comparators: 0 when both rows, or neither, hold a value map in field 2,
	 * else puts the row without one ("--" or "-") after the other.
	 */
	public static int noValueLast(Object row0, Object row1) {
		// With a value map in row0 and "--" in row1 this gives 0-1 = -1, so row0 sorts first.
		return (((Map) row0).get(Constants.fieldNames[2]) instanceof Map ? 0 : 1)
				- (((Map) row1).get(Constants.fieldNames[2]) instanceof Map ? 0 : 1);
	}

	/**
	 * Rebuilds recList, as a new list, from every record (the shown adapter keeps the old one until
	 * fillContent runs on the UI thread). Price cells are maps of a value plus a "fiducial"
	 * reference, usually the field 2 price, that the value is compared against; a cell with no
	 * data holds "--".
	 */
	public void fillData(TCRS tcrs) {
		recList = new ArrayList<Map<String,Object>>();
		SystemHUB.println("Count:"+tcrs.getRecords());
		for (int i = 0; i < tcrs.getRecords(); i++) {
			HashMap<String,Object> m = new HashMap<String,Object>();
			tcrs.moveTo(i);
			ENOFloat d = tcrs.getENOFloat(2);		// 昨收
			ENOFloat jPrice = tcrs.getENOFloat(3);	// 今开
			ENOFloat hPrice = tcrs.getENOFloat(4);	// 最高
			ENOFloat lPrice = tcrs.getENOFloat(5);	// 最低
			ENOFloat now = tcrs.getENOFloat(6);	// 现价
			// Code and exchange id joined by a dot, e.g. "600000" and 1 give "600000.1"; row
			// clicks hand it to viewStockChart.
			String fcode =  tcrs.toString("code")+"."+tcrs.getShortInt("exchid");

			SystemHUB.println(fcode+" "+tcrs.toString(1));
			m.put(Constants.fieldNames[0],tcrs.toString(1));
			// A positive last price shows it against the previous close in field 1, and column 9
			// in field 2 with a zero fiducial.
			if(now.m_nValue > 0){
				Map<String,Object> m1=new HashMap<String,Object>();
				m1.put("value", now);
				m1.put("fiducial", d);
				m.put(Constants.fieldNames[1], m1);
				m1=new HashMap<String,Object>();
				m1.put("value", tcrs.getENOFloat(9));
				m1.put("fiducial", new ENOFloat());
				m.put(Constants.fieldNames[2], m1);
			}else{
				m.put(Constants.fieldNames[1], "--");
				// no last price: show field 8 only when fields 10 and 11 are equal and positive
				if(tcrs.getENOFloat(10).m_nValue > 0 && tcrs.getENOFloat(10).m_nValue == tcrs.getENOFloat(11).m_nValue){
					Map<String,Object> m1=new HashMap<String,Object>();
					m1.put("value", tcrs.getENOFloat(8));
					m1.put("fiducial", new ENOFloat());
					m.put(Constants.fieldNames[2], m1);
				}else{
					m.put(Constants.fieldNames[2], "--");
				}
			}
			Map<String,Object> m1 = new HashMap<String,Object>();
			// Field 3 is built for every row, including rows whose field 1 shows "--".
			m1.put("value", ENOFloat.sub(now,d));
			m1.put("fiducial",new ENOFloat(0));
			m.put(Constants.fieldNames[3],m1);
			// Columns 7 and 8 go in as money strings rather than value maps; field 9 holds column
			// 0 as text.
			m.put(Constants.fieldNames[4],tcrs.getENOFloat(7).toMoney());
			m.put(Constants.fieldNames[5],tcrs.getENOFloat(8).toMoney());
			m.put(Constants.fieldNames[9],tcrs.toString(0));
			m.put("fcode", fcode);

			// Open, high and low show only when the open is positive, each compared with the
			// previous close; otherwise all three show "--".
			if(jPrice.m_nValue > 0){
				m1 = new HashMap<String,Object>();
				m1.put("value", jPrice);
				m1.put("fiducial", d);
				m.put(Constants.fieldNames[6],m1);
				m1 = new HashMap<String,Object>();
				m1.put("value", hPrice);
				m1.put("fiducial", d);
				m.put(Constants.fieldNames[7],m1);
				m1 = new HashMap<String,Object>();
				m1.put("value", lPrice);
				m1.put("fiducial", d);
				m.put(Constants.fieldNames[8],m1);
			}else{
				m.put(Constants.fieldNames[6], "--");
				m.put(Constants.fieldNames[7], "--");
				m.put(Constants.fieldNames[8], "--");
			}
			recList.add(m);
		}
	}
	public void moveCol() {
		showFields[0] = Constants.fieldNames[0];
		if (leftCol < 0) leftCol = 0;
		// With exactly four banner fields this bound is 0, so the window cannot move.
		if (leftCol > bannerFields.length-showFields.length)
			leftCol = bannerFields.length-showFields.length;
		for (int i = 1; i < showFields.length; i++) {
			// E.g. leftCol 2 gives fieldNames[0], [3], [4] and [5].
			showFields[i] = Constants.fieldNames[i+leftCol];
		}
		setBannerShowFields();
		// Setting a new adapter resets the scroll, hence the setSelection that follows.
		stockList.setAdapter(new QuoteAdapter(this,recList,R.layout.stock_list_item,showFields,viewIds));
		stockList.setSelection(lastFirstVisiblePosition);
	}
	public void moveColLeft() {
		// At the left edge moveCol clamps the decrement back to 0, so the key has no visible
		// effect.
		leftCol--;
		moveCol();
	}
	public void moveColRight() {
		leftCol++;
		moveCol();
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The AutoRefreshActivity overload taking the layout id.
		super.onCreate(savedInstanceState,R.layout.stock_list);
		setMainProgressBar();
		for (int i = 0; i < showFields.length; i++) {
			showFields[i] = Constants.fieldNames[i];
		}
		// An empty list lets onTouchEvent's size check work before the first reply arrives.
		recList = new ArrayList<Map<String,Object>>();
		stockList = findViewById(R.id.stockList);
		stockList.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapter, View v, int which, long l) {
				onStockListItemClick(which);
			}
		});
		stockList.setOnKeyListener(new OnKeyListener() {
			public boolean onKey(View v, int key, KeyEvent event) {
				// Only key-up events reach onStockListKeyDown; returning false leaves the key to
				// the list's own handling.
				switch (event.getAction()) {
				case KeyEvent.ACTION_UP:
					onStockListKeyDown(key, event);
				}
				return false;
			}
		});

		stockList.setOnTouchListener(this);
		stockList.setOnScrollListener(this);
		field0 = findViewById(R.id.field0);
		field1 = findViewById(R.id.field1);
		field2 = findViewById(R.id.field2);
		field3 = findViewById(R.id.field3);
		// Must come before setBannerShowFields, which indexes bannerFields.
		setBannerFields(Constants.m_tableFields);
		setBannerShowFields();
	}

	@Override
	public boolean onKeyDown(int key, KeyEvent event) {
		// Captured before a column shift so moveCol can scroll back to it.
		lastFirstVisiblePosition = stockList.getFirstVisiblePosition();
		switch (key) {
		case KeyEvent.KEYCODE_DPAD_LEFT:
			moveColLeft();
			return true;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			moveColRight();
			return true;
		}
		return super.onKeyDown(key, event);
	}
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// m_isRefresh is true only while the list is idle, so a drag or fling leaves it false.
		switch(scrollState){
		case SCROLL_STATE_IDLE :
			m_isRefresh = true;
			break;
		case SCROLL_STATE_FLING :
			m_isRefresh = false;
			break;
		case SCROLL_STATE_TOUCH_SCROLL :
			m_isRefresh = false;
			break;
		}
	}
	public void onStockListItemClick(int which) {
		Map<String, Object> m = (Map<String, Object>)stockList.getItemAtPosition(which);
		viewStockChart((String)m.get("fcode"), (String)m.get(Constants.fieldNames[0]));
	}
	public boolean onStockListKeyDown(int key, KeyEvent event) {
		switch (key) {
		case KeyEvent.KEYCODE_DPAD_UP:
		case KeyEvent.KEYCODE_DPAD_DOWN:
			// Up and down record the selected row's fcode; every key then goes to super.onKeyDown,
			// not to this class's column-shifting onKeyDown.
			Map<String, Object> m = (Map<String, Object>)stockList.getSelectedItem();
			selectedStckCode = (String)m.get("fcode");
			break;
		}
		return super.onKeyDown(key, event);
	}
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		switch(event.getAction()){
		case MotionEvent.ACTION_DOWN:
			startX = x;
			startY = y;
			break;
		case MotionEvent.ACTION_MOVE:
			curX = x;
			curY = y;
			break;
		case MotionEvent.ACTION_UP:
			endX = x;	endY = y;
			// A swipe needs more than 20 px sideways and under 200 px vertically: from x 300 to
			// 250 shifts right, from 250 to 300 shifts left.
			if(Math.abs(endX-startX)>20&&Math.abs(endY-startY)<200){
				if(endX-startX<0){	// move right
					moveColRight();
					return true;
				}else{
					moveColLeft();
					return true;
				}
			}
			break;
		}
		// Anything that is not a swipe goes to the view's own touch handling, so taps and
		// scrolling still work.
		return v.onTouchEvent(event);
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// With no rows, touches on the activity are not handled and no swipe shifts columns.
		if(recList.size()<1)
			return false;
		float x = event.getX();
		float y = event.getY();
		switch(event.getAction()){
		case MotionEvent.ACTION_DOWN:
			startX = x;
			startY = y;
			break;
		case MotionEvent.ACTION_MOVE:
			curX = x;
			curY = y;
			break;
		case MotionEvent.ACTION_UP:
			endX = x;	endY = y;
			if(Math.abs(endX-startX)>20&&Math.abs(endY-startY)<200){
				if(endX-startX<0){	// move right
					moveColRight();
					return true;
				}else{
					moveColLeft();
					return true;
				}
			}
			break;
		}
		return super.onTouchEvent(event);
	}
	@Override
	public void parseRequestData(byte[] b, boolean hasError) {
		super.parseRequestData(b, hasError);
		// Set before any check, so a failed reply also clears the refresh pause.
		needRefreshOnStartFlg = true;
		m_isRefresh = true;
		TCRS tcrs;
		// A transport failure shows the comm service's message and leaves recList unchanged.
		if (hasError){
			DialogParam dp = new DialogParam();
			dp.clear();
			dp.setActivity(Activity.RESULT_CANCELED);
			dp.setReqCode(Activity.RESULT_CANCELED);
			dp.setTitleId(R.string.info);
			dp.setMsg(SystemHUB.getCommServ().getErrorMessage());
			dp.setMainThread(false);
			showAlert(dp);
			return;
		}
		try {
			tcrs = new TCRS(b);
			// A reply flagged as an error is shown as an unsupported sort combination.
			if (tcrs.IsError()) {
				DialogParam dp = new DialogParam();
				dp.clear();
				dp.setActivity(Activity.RESULT_CANCELED);
				dp.setReqCode(Activity.RESULT_CANCELED);
				dp.setTitleId(R.string.info);
				dp.setMsg("不支持的排序组合！");
				dp.setMainThread(false);
				showAlert(dp);
				return;
			}
			fillData(tcrs);
			// The refresh schedule starts only after a reply has been parsed into rows.
			beginRefreshSchedule();
		}catch (Exception e) {
			DialogParam dp = new DialogParam();
			dp.clear();
			dp.setActivity(Activity.RESULT_CANCELED);
			dp.setReqCode(Activity.RESULT_CANCELED);
			dp.setTitleId(R.string.info);
			dp.setMsg("Parser exception: "+e.getMessage());
			dp.setMainThread(false);
			showAlert(dp);
			return;
		}
		// Reached only on success; every failure path returns after its alert.
		basicHandler.sendEmptyMessage(FILL_CONTENT);
	}
	public void setBannerFields(String[] fs) {
		bannerFields = fs;
	}
	public void setBannerShowFields() {
		field0.setText(bannerFields[0]);
		// "<" marks columns hidden to the left and ">" columns hidden to the right; with 10 fields
		// and leftCol 6 no ">" is shown.
		if (leftCol > 0)
			field1.setText("<"+bannerFields[1+leftCol]);
		else
			field1.setText(bannerFields[1+leftCol]);
		field2.setText(bannerFields[2+leftCol]);
		if (leftCol < bannerFields.length-4)
			field3.setText(bannerFields[3+leftCol]+">");
		else
			field3.setText(bannerFields[3+leftCol]);
	}
	public void viewStockChart(String fcode, String fname) {
		// A null, empty or "-" code falls back to a fixed default code.
		if (fcode == null || fcode.equals("") || fcode.equals("-"))
			fcode = "000001.2";

		// Opens the chart window, titled with the name and code, with a request carrying function
		// numbers and the code.
		SystemHUB.switchToWnd("fschart",-1,fname+"("+fcode+")"+"分时走势",
				"tc_mfuncno=31000&tc_sfuncno=1&code="+fcode,this);
	}

}
