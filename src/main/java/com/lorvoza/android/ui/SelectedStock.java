/*
 * Shows a watch list of saved stock codes as a quote table. The codes live in the static
 * longStkCode, are stored comma-joined in parameter record 10, and are reloaded by initSelStkCode
 * before each request. makeRequest hands this activity to the comm service, and buildRequestData
 * asks either for one pending code (newStkCode) or for every saved code. parseRequestData then
 * either appends the looked-up code and schedules a full refresh a second later, or rebuilds
 * recList with one row per saved code through SetComps. The table shows the name plus three
 * columns chosen by leftCol, which swipes or D-pad keys shift, and rows can be sorted, reordered,
 * deleted or traded from a context menu.
 */
package com.lorvoza.android.ui;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;

import com.talvirex.kjava.system.ENOTimeout;
import com.talvirex.kjava.system.TimeoutNotify;
import com.talvirex.quote.ENOFloat;
import com.talvirex.utils.ENOUtils;
import com.talvirex.utils.TCRS;
import com.lorvoza.android.param.DialogParam;
import com.lorvoza.android.system.SystemHUB;
import com.lorvoza.android.utils.Constants;
import com.lorvoza.android.utils.QuoteAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectedStock extends AutoRefreshActivity implements
		OnScrollListener, TimeoutNotify, OnClickListener, OnTouchListener {

	/**
	 * Saved codes in user order. The list is static so addStockCode can change it from other
	 * activities, and initSelStkCode clears it and refills it from storage.
	 */
	public static List<String> longStkCode = new ArrayList<String>();
	/**
	 * Keys into each row map for the four visible columns: slot 0 stays fieldNames[0] and slots 1
	 * to 3 follow leftCol (see moveCol).
	 */
	public String[] showFields = new String[4];
	/**
	 * Row view ids, passed with showFields to QuoteAdapter slot by slot, so both arrays have four
	 * entries.
	 */
	public int[] viewIds = { R.id.tv_stock_field_0, R.id.tv_stock_field_1,
			R.id.tv_stock_field_2, R.id.tv_stock_field_3 };
	/**
	 * Offset of the first scrollable column; moveCol keeps it between 0 and m_tableFields.length -
	 * 4.
	 */
	public int leftCol = 0;
	/**
	 * Table rows. Sorting can leave them in a different order from longStkCode, so codeIndex maps
	 * a row back to its code.
	 */
	public List<Map<String, Object>> recList;
	public ListView stockList;

	/**
	 * Joins the codes with commas, e.g. [600000.1, 000001.2] becomes "600000.1,000001.2", and
	 * writes the result to record 10. An empty list stores an empty string, and a failed save is
	 * only printed.
	 */
	public static void saveCode(List<String> code) {
		String s = "";
		for (int i = 0; i < code.size(); i++) {
			if (s.length() > 0)
				s += ",";
			s += code.get(i);
		}
		try {
			SystemHUB.getParameter().saveRecord(10, s);
		} catch (Exception e) {
			SystemHUB.println(e.getMessage());
		}
	}

	/**
	 * Reloads from storage first so the append works on the current saved list. The duplicate test
	 * is a substring match against the list's text, so a code contained in any saved code is
	 * reported as already added.
	 */
	public static void addStockCode(String c, BasicActivity act) {
		initSelStkCode();
		if(c == null)
		{
			act.showMessage(R.string.err_invalid_stkcode);
			return;
		}
		if (longStkCode.toString().contains(c)) {
			act.showMessage(R.string.err_stkcode_added);
			return;
		}

		longStkCode.add(c);
		saveCode(longStkCode);
		act.showMessage(R.string.msg_stkcode_added);
	}

	public int lastFirstVisiblePosition;

	/**
	 * Called on every scroll and key press so sortStk and moveCol can restore the scroll position
	 * after they replace the adapter.
	 */
	public void markLastVisiblePostion() {
		lastFirstVisiblePosition = stockList.getFirstVisiblePosition();
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.stockinfolist);
		setMainProgressBar();
		// A code typed in the code dialog is added to the list (setStkCode).
		m_isInputCode = true;

		// The first four field keys are the starting columns and match leftCol 0.
		for (int i = 0; i < showFields.length; i++) {
			showFields[i] = Constants.fieldNames[i];
		}
		// 查找到表格控件
		recList = new ArrayList<Map<String, Object>>();
		stockList = (ListView) findViewById(R.id.listview);
		// 绑定列表项单击事件
		stockList.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
					
				// Each row is a map keyed by Constants.fieldNames, where fieldNames[10] holds the
				// saved code put there by SetComps and fieldNames[0] the name.
				Map<String, Object> item = (Map<String, Object>) stockList
						.getItemAtPosition(position);
				String stkCode = (String) item
						.get(Constants.fieldNames[10]);
				String fname = (String) item.get(Constants.fieldNames[0]);

				viewStockChart(stkCode, fname);
			}

		});

		stockList.setOnScrollListener(this);
		stockList.setOnTouchListener(this);
		registerForContextMenu(stockList);

		field0 = (TextView) findViewById(R.id.tv_field_0);
		field1 = (TextView) findViewById(R.id.tv_field_1);
		field2 = (TextView) findViewById(R.id.tv_field_2);
		field3 = (TextView) findViewById(R.id.tv_field_3);

		// Only the three scrollable headers take clicks, and onClick ignores any header whose text
		// is not the sortable column.
		field1.setOnClickListener(this);
		field2.setOnClickListener(this);
		field3.setOnClickListener(this);
		
		// Needs field0 to field3 assigned above; sortDirection is still 0, so no arrow is shown.
		setBannerFields();
	}

	public TextView field0;
	public TextView field1;
	public TextView field2;
	public TextView field3;

	@Override
	public Object buildRequestData() {

		String stkCode = "";
		String stkSubField = "";
		// A pending lookup from getStockInfo takes precedence: only that code is requested, with a
		// short field list and count 1, e.g. url&code=600000&field=1|3|4&count=1.
		if (newStkCode != null && !"".equals(newStkCode)) {
			stkCode = newStkCode;
			stkSubField = "1|3|4";
			stkCode = m_strReqUrl + "&code=" + stkCode + "&field=" + stkSubField
					+ "&count=1";
			return stkCode;
		} else {
			// Otherwise every saved code is joined with "|", e.g. [A, B] gives &code=A|B&count=2,
			// and the field list keeps its trailing "|".
			int count = longStkCode.size();
			for (int i = 0; i < count; i++) {
				if (i > 0)
					stkCode += "|";

				stkCode += longStkCode.get(i);
			}
			stkSubField += "3|4|11|13|14|15|16|17|18|21|50|70|1|20|";
			stkCode = m_strReqUrl + "&code=" + stkCode + "&count=" + count
					+ "&field=" + stkSubField;
			return stkCode;
		}
	}

	/**
	 * Adds exactly one row for saveStkCode: the first record whose code + "." + exchid, or bare
	 * code (as 资金股份 adds it), equals it.
	 * If none matches, the row is a placeholder.
	 */
	public void SetComps(List<Map<String, Object>> recList, TCRS rc,
			String saveStkCode) {
		Map<String, Object> es = null;
		boolean hasValue = false;
		// Records are scanned in reply order and the first match wins through the break below; the
		// es built for a record that does not match is discarded.
		for (int i = 0; i < rc.getRecords(); i++) {
			es = new HashMap<String, Object>();
			rc.moveTo(i);
			ENOFloat fStop = rc.getENOFloat(2);
			ENOFloat fOpen = rc.getENOFloat(3);
			ENOFloat fHigh = rc.getENOFloat(4);
			ENOFloat fLow = rc.getENOFloat(5);
			ENOFloat fClose = rc.getENOFloat(6);
			// A record matches either the stored code.exchid form or the bare code, e.g. a saved
			// 600000 matches code 600000 with any exchid.
			String realCode = rc.toString("code") + "." + rc.getShortInt("exchid");
			if (!saveStkCode.equals(realCode) && !saveStkCode.equals(rc.toString("code"))) {
				continue;
			} else {
				hasValue = true;
			}
			es.put(Constants.fieldNames[0], rc.toString(1));/* 名称 */
			// When column 6 is positive, the price and the column-9 change are stored as value
			// maps paired with a fiducial; otherwise the price shows "--".
			if (fClose.m_nValue > 0)
			{
				Map<String, Object> price = new HashMap<String, Object>();
				price.put("value", fClose);
				price.put("fiducial", fStop);
				es.put(Constants.fieldNames[1], price);
				Map<String, Object> change = new HashMap<String, Object>();
				change.put("value", rc.getENOFloat(9));
				change.put("fiducial", new ENOFloat());
				es.put(Constants.fieldNames[2], change);
			}
			else
			{
				es.put(Constants.fieldNames[1],
						"--");
				
				
				// Without a price, the change is taken from column 8 only when column 10 is
				// positive and equal to column 11; otherwise it shows "--".
				if(rc.getENOFloat(10).m_nValue > 0 && rc.getENOFloat(10).m_nValue == rc.getENOFloat(11).m_nValue)
				{
					Map<String, Object> change = new HashMap<String, Object>();
					change.put("value", rc.getENOFloat(8));
					change.put("fiducial", new ENOFloat());
					es.put(Constants.fieldNames[2], change);
				}
				else
				{
					es.put(Constants.fieldNames[2],
							"--");
				}
				
			}
			Map<String, Object> ratio = new HashMap<String, Object>();
			ratio.put("value", rc.getENOFloat(13));
			ratio.put("fiducial", new ENOFloat());
			es.put(Constants.fieldNames[3], ratio);/* 量比 */
			es.put(Constants.fieldNames[4], rc.getENOFloat(7).toMoney());/* 额(万) */
			es.put(Constants.fieldNames[5], rc.getENOFloat(8).toMoney());/* 量(万) */
			es.put(Constants.fieldNames[9], rc.toString(0));/* 股票类型 */
			// The saved code is stored rather than the reply's, so codeIndex can find this row's
			// entry in longStkCode.
			es.put(Constants.fieldNames[10], saveStkCode);
			// Open, high and low are shown only when column 3 is positive, each paired with column
			// 2 as its fiducial.
			if (fOpen.m_nValue > 0) {
				Map<String, Object> open = new HashMap<String, Object>();
				open.put("value", fOpen);
				open.put("fiducial", fStop);
				es.put(Constants.fieldNames[6], open);
				Map<String, Object> high = new HashMap<String, Object>();
				high.put("value", fHigh);
				high.put("fiducial", fStop);
				es.put(Constants.fieldNames[7], high);/* 最高 */
				Map<String, Object> low = new HashMap<String, Object>();
				low.put("value", fLow);
				low.put("fiducial", fStop);
				es.put(Constants.fieldNames[8], low);/* 最低 */
			} else {
				es.put(Constants.fieldNames[6], "--");
				es.put(Constants.fieldNames[7], "--");/* 最高 */
				es.put(Constants.fieldNames[8], "--");/* 最低 */
			}

			break;
		}
		// When no record matched, including an empty reply, a placeholder row holds the code as
		// its name, "-" in the middle fields and the code again in the last field. Each call adds
		// exactly one row, so the row count equals the saved-code count.
		if (!hasValue) {
			es = new HashMap<String, Object>();
			es.put(Constants.fieldNames[0], saveStkCode);
			for (int j = 1; j < Constants.m_tableFields.length - 1; j++) {
				es.put(Constants.fieldNames[j], "-");
			}
			es.put(Constants.fieldNames[Constants.m_tableFields.length - 1],
					saveStkCode);/* 股票代码 */
		}

		recList.add(es);
	}

	/**
	 * Code awaiting a one-off lookup. While it is non-empty, buildRequestData and parseRequestData
	 * take the single-code path, until onTimeoutNotify or an error clears it.
	 */
	public String newStkCode;

	@Override
	public void setStkCode(String stkCode) {
		getStockInfo(stkCode);
	}

	public void getStockInfo(String sCode) {
		// Rejects codes that are already saved, using the same substring match as addStockCode.
		if (longStkCode.toString().contains(sCode)) {
			showMessage(R.string.err_stkcode_added);
			return;
		}

		// A 4-character entry is retried with "60" in front, e.g. 0001 becomes 600001, which then
		// passes the length check.
		if (sCode.length() == 4) {
			getStockInfo("60" + sCode);
			return;
		}

		// Only codes of 5 or 6 characters are looked up.
		if (!(sCode.length() == 6 || sCode.length() == 5)) {
			showAlert(R.string.information, R.string.err_invalid_stkcode);
			return;
		}

		if (longStkCode.indexOf(sCode) >= 0) {
			showAlert(R.string.information, R.string.err_stkcode_added);
			return;
		}

		newStkCode = sCode;
		makeRequest();
	}

	@Override
	public void makeRequest() {
		// The progress bar is shown before the checks, and m_isRefresh stays false until
		// parseRequestData sets it.
		basicHandler.sendEmptyMessage(SHOW_PROGRESS);
		m_isRefresh = false;
		if (m_strReqUrl == null || m_strReqUrl.equals(""))
			return;
		// Reloads the saved list so codes added elsewhere through addStockCode are included.
		initSelStkCode();
		if (longStkCode.size() <= 0
				&& (newStkCode == null || "".equals(newStkCode))) {
			showMessage(R.string.err_empty_stkcode);
			return;
		}
		// 启动请求和解析线程
		SystemHUB.RequestState = 1;
		SystemHUB.TempWidth = 0;
		// The comm service receives this activity as all three arguments, and parseRequestData
		// below handles the reply.
		SystemHUB.getCommServ().setCommand(this, this, this);
	}

	/**
	 * Clears the list and refills it from record 10, dropping empty entries, so an empty record
	 * gives an empty list. addStockCode and makeRequest call this before they use the list.
	 */
	public static void initSelStkCode() {
		longStkCode.clear();
		String s = SystemHUB.getParameter().getRecord(10);
		String[] codes = ENOUtils.split(s, ",");
		for (int i = 0; i < codes.length; i++) {
			if ("".equals(codes[i])) {
				continue;
			}
			longStkCode.add(codes[i]);
		}
	}

	/**
	 * The last code and side (0 buy, 1 sell) chosen from the context menu, kept so
	 * redirectAfterTradeLogin can repeat the order once trade login succeeds.
	 */
	public String tradeStkCode;

	public int tradeType;

	@Override
	public void redirectAfterTradeLogin() {
		if (SystemHUB.isTradeLogin()) {
			goToBuySale(tradeType, tradeStkCode, null);
		}
	}

	@Override
	public void parseRequestData(byte[] data, boolean hasError) {
		super.parseRequestData(data, hasError);
		// Refreshing is allowed again once any reply, good or failed, arrives.
		m_isRefresh = true;
		if (hasError) {
			// A failed lookup ends: later refreshes ask for the whole list again.
			newStkCode = null;
			param = new DialogParam();
			param.clear();
			param.setActivity(0);
			param.setReqCode(0);
			param.setTitleId(R.string.information);
			param.setMsg(SystemHUB.getCommServ().getErrorMessage());
			param.setMainThread(false);
			showAlert(param);
		} else {
			TCRS rc = new TCRS(data);
			if (rc.IsError()) {
				// An error inside the reply also ends the lookup, and nothing is added.
				newStkCode = null;
				param = new DialogParam();
				param.clear();
				param.setActivity(0);
				param.setReqCode(0);
				param.setTitleId(R.string.information);
				param.setMsg(rc.getErrMsg());
				param.setMainThread(false);
				showAlert(param);
				return;
			}
			// No pending lookup: rebuild rows in saved-code order, in a new list that message 6
			// hands to the list on the UI thread.
			if (newStkCode == null || "".equals(newStkCode)) {
				recList = new ArrayList<Map<String, Object>>();
				int count = longStkCode.size();
				for (int i = 0; i < count; i++) {
					String saveStkCode = longStkCode.get(i);
					SetComps(recList, rc, saveStkCode);
				}
				basicHandler.sendEmptyMessage(FILL_CONTENT);
			} else {
				// A lookup saves a code only when exactly one record comes back, stored as
				// code.exchid from the reply rather than as typed; zero records or several records
				// add nothing.
				if (rc.getRecords() == 1) {
					rc.moveTo(0);
					longStkCode.add(rc.toString("code") + "."
							+ rc.getShortInt("exchid"));
					saveCode(longStkCode);
				}
				// In either case a full refresh follows about one second later through
				// onTimeoutNotify.
				ENOTimeout.wakeupAfter(this, -1, 1000L);

			}
		}
	}

	@Override
	public void onTimeoutNotify(int paramInt) {
		// This must be cleared before makeRequest, or buildRequestData would repeat the
		// single-code lookup instead of asking for the whole list.
		newStkCode = null;
		makeRequest();
	}

	/**
	 * Orders rows by the value in fieldNames[2]. A row holding "--" or "-" there makes the cast
	 * fail and goes after every row with a value; unsorted (sortDirection 0) keeps the saved order.
	 */
	protected class StkComparator implements Comparator {
		public int compare(Object o1, Object o2) {
			try {
				Map<String, Object> v1 = (Map) o1;
				Map<String, Object> v2 = (Map) o2;
				v1 = (Map) v1.get(Constants.fieldNames[2]);
				v2 = (Map) v2.get(Constants.fieldNames[2]);
				ENOFloat fv1 = (ENOFloat) v1.get("value");
				ENOFloat fv2 = (ENOFloat) v2.get("value");
				// The "value" entry of each row's fieldNames[2] map is compared, and after any
				// header click sortDirection is 1 or -1 here.
				return sortDirection * ENOFloat.compare(fv1, fv2);
			} catch (Exception e) {
				return sortDirection == 0 ? 0 : StockList.noValueLast(o1, o2);
			}
		}
	}

	/**
	 * 0 until the first header click, then -1 or 1; setBannerFields shows ↑ for -1 and ↓ for 1.
	 */
	public int sortDirection = 0;

	@Override
	public void onClick(View v) {
		TextView fv = (TextView) v;
		// Only the header showing m_tableFields[2] flips the direction.
		if (!fv.getText().toString().contains(Constants.m_tableFields[2]))
			return;
		// The first click goes from 0 to 1 and then to -1; later clicks alternate between 1 and
		// -1, and the value never returns to 0.
		if (sortDirection == 0)
			sortDirection = 1;
		sortDirection = -1 * sortDirection;
		String dCharStr = "";
		String up = "↑";
		String down = "↓";
		// Keeps a leading "<" when this header is field1 with columns hidden to the left. The
		// sortable column never lands in field3, whose index is at least 3, so no ">" is lost.
		if (fv.getText().toString().contains("<")) {
			dCharStr = "<";
		}
		if (fv.getText().toString().contains(Constants.m_tableFields[2])) {
			if (sortDirection > 0) {
				fv.setText(dCharStr + Constants.m_tableFields[2] + down);
			} else if (sortDirection < 0) {
				fv.setText(dCharStr + Constants.m_tableFields[2] + up);
			}
			sortStk();
		}
	}

	/**
	 * Sorts recList in place, binds a new adapter with the current showFields and restores the
	 * scroll position. Collections.sort is stable, so rows that compare equal keep their order.
	 */
	public void sortStk() {
		Collections.sort(recList, new StkComparator());
		stockList.setAdapter(new QuoteAdapter(this, recList,
				R.layout.stockinfolistrow, showFields, viewIds));
		stockList.setSelection(lastFirstVisiblePosition);

	}

	/**
	 * An empty or "-" code falls back to a fixed default code. The title joins the name, the code
	 * in parentheses and a fixed suffix.
	 */
	public void viewStockChart(String stkCode, String fname) {
		if(stkCode == null || stkCode.equals("") || stkCode.equals("-"))
		{
			stkCode = "000001.2";
		}
		SystemHUB.switchToWnd("fschart", -1, 
				new StringBuilder().append(fname).append("(").append(stkCode).append(")").append("分时走势").toString(),
				new StringBuilder("tc_mfuncno=").append(31000).append("&tc_sfuncno=").append(1)
				.append("&code=").append(stkCode).toString(), this);
	}

	/**
	 * Menu item ids 0 to 4, which are also the switch cases in onContextItemSelected.
	 */
	public static final int DEL = 0;
	public static final int UP = DEL + 1;
	public static final int DOWN = UP + 1;
	public static final int BUY = DOWN + 1;
	public static final int SELL = BUY + 1;

	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.add(0, DEL, 0, R.string.del_item);// 添加一个菜单条目
		menu.add(0, UP, 0, R.string.move_up);// 添加一个菜单条目
		menu.add(0, DOWN, 0, R.string.move_down);// 添加一个菜单条目
		menu.add(0, BUY, 0, R.string.buy_stock);// 添加一个菜单条目
		menu.add(0, SELL, 0, R.string.sell_stock);// 添加一个菜单条目
	}

	public boolean onContextItemSelected(MenuItem item) {
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();

		// The adapter's row id is used as the position into the list and into recList.
		int id = (int) info.id;

		switch (item.getItemId()) {
		case DEL:
			delCode(id);
			break;
		case UP:
			moveItemUp(id);
			break;
		case DOWN:
			moveItemDown(id);
			break;
		case BUY:
			buyItem(id);
			break;
		case SELL:
			sellItem(id);
			break;
		default:
			break;
		}

		return super.onContextItemSelected(item);
	}

	@SuppressWarnings("unchecked")
	public void buyItem(int id) {
		Map<String, Object> item = (Map<String, Object>) stockList
				.getItemAtPosition(id);
		String stkCode = (String) item.get(Constants.fieldNames[10]);
		tradeStkCode = stkCode;
		tradeType = 0;
		goToBuySale(tradeType, stkCode, null);
	}

	@SuppressWarnings("unchecked")
	public void sellItem(int id) {
		Map<String, Object> item = (Map<String, Object>) stockList
				.getItemAtPosition(id);
		String stkCode = (String) item.get(Constants.fieldNames[10]);
		tradeStkCode = stkCode;
		tradeType = 1;
		goToBuySale(tradeType, stkCode, null);
	}

	/** Index in the saved codes of the code shown in row selid (the rows may be sorted). */
	public int codeIndex(int selid) {
		return longStkCode.indexOf(recList.get(selid).get(Constants.fieldNames[10]));
	}

	/**
	 * codeIndex reads recList.get(selid), so it must run before that row is removed; the code and
	 * the row are then dropped from both lists to keep them in step.
	 */
	public void delCode(int selid) {
		longStkCode.remove(codeIndex(selid));
		saveCode(longStkCode);
		recList.remove(selid);
		stockList.invalidateViews();
	}

	/**
	 * Moves the code one place earlier in longStkCode and the row one place up in recList, two
	 * positions that can differ in a sorted view. E.g. codes [A,B,C] with B at k=1 become [B,A,C].
	 * Nothing moves when either the row or the code is already first.
	 */
	public void moveItemUp(int selid) {
		int k = codeIndex(selid);
		if (selid == 0 || k == 0)
			return;
		String v = longStkCode.get(k);
		longStkCode.remove(k);
		longStkCode.add(k - 1, v);

		saveCode(longStkCode);

		Map<String, Object> item = recList.get(selid);
		recList.remove(selid);
		recList.add(selid - 1, item);
		stockList.invalidateViews();
	}

	/**
	 * Inserts a copy two places on and then removes the original: [A,B,C] with k=0 becomes
	 * [A,B,A,C] and then [B,A,C]. The guard matters because for the last item k+2 would pass the
	 * list size and add would throw.
	 */
	public void moveItemDown(int selid) {
		int k = codeIndex(selid);
		if (selid == recList.size() - 1 || k == longStkCode.size() - 1) {
			return;
		}
		String v = longStkCode.get(k);
		longStkCode.add(k + 2, v);
		longStkCode.remove(k);

		saveCode(longStkCode);

		Map<String, Object> item = recList.get(selid);
		recList.add(selid + 2, item);
		recList.remove(selid);
		stockList.invalidateViews();

	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// 获得按下事件发生时的坐标
			startX = x;
			startY = y;
			break;
		case MotionEvent.ACTION_MOVE:
			// 获得移动时的坐标
			curX = x;
			curY = y;
			break;
		case MotionEvent.ACTION_UP:
			// 获得松开时的坐标
			endX = x;
			endY = y;
			if (Math.abs(endX - startX) > 20 && Math.abs(endY - startY) < 200) {
				if (endX - startX < 0) {
					moveColRight();
				} else {
					moveColLeft();
				}
				return true;
			}
			break;
		default:
			break;
		}

		return v.onTouchEvent(event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Marks the position first so moveCol can restore it after rebuilding the adapter.
		markLastVisiblePostion();
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			moveColRight();
			return true;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			moveColLeft();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public void moveColLeft() {
		leftCol--;
		moveCol();
	}

	public void moveColRight() {
		leftCol++;
		moveCol();
	}

	/**
	 * Clamps leftCol, then maps slots 1 to 3 to fieldNames[leftCol+1] through
	 * fieldNames[leftCol+3], e.g. leftCol 2 shows fieldNames 3, 4 and 5 beside the name. The
	 * headers and adapter are then rebuilt and the scroll position restored.
	 */
	public void moveCol() {
		showFields[0] = Constants.fieldNames[0];
		if (leftCol < 0)
			leftCol = 0;
		if (leftCol > Constants.m_tableFields.length - showFields.length) {
			leftCol = Constants.m_tableFields.length - showFields.length;
		}
		for (int i = 1; i < showFields.length; i++) {
			showFields[i] = Constants.fieldNames[i + leftCol];
		}
		setBannerFields();
		stockList.setAdapter(new QuoteAdapter(this, recList,
				R.layout.stockinfolistrow, showFields, viewIds));
		stockList.setSelection(lastFirstVisiblePosition);
	}

	/**
	 * Header texts come from m_tableFields at the same offsets as the columns. A "<" on field1
	 * means columns are hidden to the left, and a ">" on field3 means more remain to the right;
	 * e.g. at leftCol 0 with more than four fields, field1 has no "<" and field3 ends with ">".
	 */
	public void setBannerFields() {
		String ss = "";
		String up = "↑";
		String down = "↓";
		if (sortDirection == 0) {
			ss = "";
		} else if (sortDirection < 0) {
			ss = up;
		} else {
			ss = down;
		}
		field0.setText(Constants.m_tableFields[0]);
		if (leftCol > 0) {
			field1.setText("<" + Constants.m_tableFields[1 + leftCol]);
		} else {
			field1.setText(Constants.m_tableFields[1 + leftCol]);
		}
		field2.setText(Constants.m_tableFields[2 + leftCol]);
		if (leftCol < Constants.m_tableFields.length - showFields.length) {
			field3.setText(Constants.m_tableFields[3 + leftCol] + ">");
		} else {
			field3.setText(Constants.m_tableFields[3 + leftCol]);
		}

		// The sort arrow goes on whichever of field1 or field2 shows m_tableFields[2], the same
		// arrow that onClick writes.
		if (field1.getText().toString().contains(Constants.m_tableFields[2])) {
			field1.setText(field1.getText() + ss);
		}
		if (field2.getText().toString().contains(Constants.m_tableFields[2])) {
			field2.setText(field2.getText() + ss);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		markLastVisiblePostion();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Touch scrolling falls through to the fling case, so m_isRefresh is false while the list
		// moves and true once it is idle.
		switch (scrollState) {
		case SCROLL_STATE_IDLE:
			m_isRefresh = true;
			break;
		case SCROLL_STATE_TOUCH_SCROLL:

		case SCROLL_STATE_FLING:
			m_isRefresh = false;
			break;
		}
	}

	@Override
	public void fillContent() {
		// Rebinding through sortStk keeps the current sort order when fresh rows arrive.
		sortStk();
		hideMainProgressBar();
	}

	public DialogParam param;

	public int offsetY;
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Activity-level touches follow the same swipe rule as onTouch but are ignored while the
		// table has no rows.
		if(recList.size() < 1)
		{
			return false;
		}
		
		float x = event.getX();
		float y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// 获得按下事件发生时的坐标
			startX = x;
			startY = y;
			break;
		case MotionEvent.ACTION_MOVE:
			// 获得移动时的坐标
			curX = x;
			curY = y;
			break;
		case MotionEvent.ACTION_UP:
			// 获得松开时的坐标
			endX = x;
			endY = y;
			if (Math.abs(endX - startX) > 20 && Math.abs(endY - startY) < 200) {
				if (endX - startX < 0) {
					moveColRight();
				} else {
					moveColLeft();
				}
				return true;
			}
			break;
		default:
			break;
		}
		return super.onTouchEvent(event);
	}


}
