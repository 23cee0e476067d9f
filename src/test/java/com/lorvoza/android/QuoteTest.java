/*
 * Drives the quote screens under Robolectric against the local server that the base class starts.
 * Each network test registers a fresh mobile to reach the home grid, opens a screen from a grid
 * node, a code shortcut or the code dialog, and then polls with until before it asserts. The
 * static helpers read row maps keyed by Constants.fieldNames, where a price or change is itself a
 * map holding a value (and, for a price, a fiducial), and check the order or the arithmetic of
 * those values. Two tests build a screen directly and feed it a TCRS record set, so they check
 * parsing and sorting without the network.
 */
package com.lorvoza.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvoza.android.system.SystemHUB;
import com.lorvoza.android.ui.BasicActivity;
import com.lorvoza.android.ui.GlobalIndex;
import com.lorvoza.android.ui.MarketRanking;
import com.lorvoza.android.ui.NewsView;
import com.lorvoza.android.ui.QuoteList;
import com.lorvoza.android.ui.RankParamSetting;
import com.lorvoza.android.ui.SectorList;
import com.lorvoza.android.ui.SectorRanking;
import com.lorvoza.android.ui.SectorStockList;
import com.lorvoza.android.ui.SelectedStock;
import com.lorvoza.android.ui.StockInfo;
import com.lorvoza.android.ui.StockList;
import com.lorvoza.android.utils.Constants;
import com.talvirex.quote.ENOFloat;
import com.talvirex.utils.TCRS;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

/** The quote screens, opened from the home grid's menu or the code dialog, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class QuoteTest extends StandInTest {
	/** The change % of each row, in row order (rows without one left out). */
	static float[] changes(List<Map<String, Object>> rows) {
		// The array is sized for every row and trimmed at the end, because rows whose field 2 is
		// not a map (a placeholder such as "-" or "--") are skipped. For example, three rows with
		// one "--" give two values.
		float[] c = new float[rows.size()];
		int n = 0;
		for (Map<String, Object> row : rows)
			if (row.get(Constants.fieldNames[2]) instanceof Map)
				c[n++] = Float.parseFloat(((Map<?, ?>) row.get(Constants.fieldNames[2])).get("value").toString());
		return java.util.Arrays.copyOf(c, n);
	}

	/** Each row's 涨跌 (field 3) is its price (field 1) less the price that it is measured against. */
	static void assertChangeIsPriceLessBase(List<Map<String, Object>> rows) {
		for (Map<String, Object> row : rows)
			if (row.get(Constants.fieldNames[1]) instanceof Map) {
				Map<?, ?> price = (Map<?, ?>) row.get(Constants.fieldNames[1]);
				// BigDecimal keeps the subtraction exact, and compareTo ignores scale: 10.30 less
				// 10.00 gives 0.30, which matches a shown 0.3 or 0.30.
				BigDecimal change = new BigDecimal(price.get("value").toString()).subtract(new BigDecimal(price.get("fiducial").toString()));
				assertEquals(0, change.compareTo(new BigDecimal(((Map<?, ?>) row.get(Constants.fieldNames[3])).get("value").toString())));
			}
	}

	/**
	 * A direction of 1 means non-decreasing and -1 means non-increasing, since the product with
	 * each step is never negative when the order holds. For example, with direction -1 the values
	 * 3.0 then 1.0 give -1 × -2 = 2. Equal neighbours pass either way, arrays of length 0 or 1
	 * always pass, and a failure prints the whole array.
	 */
	static void assertOrdered(float[] c, int direction) {
		for (int i = 1; i < c.length; i++)
			assertTrue(java.util.Arrays.toString(c), direction * (c[i] - c[i - 1]) >= 0);
	}

	/**
	 * The menu info gives row as both position and id, with no target view, so
	 * onContextItemSelected can be called as if that row had been long-pressed.
	 */
	static RoboMenuItem contextItem(int id, final int row) {
		return new RoboMenuItem(id) {
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, row, row);
			}
		};
	}

	/** A refresh that the network worker parses leaves the rows that list shows to the UI thread. */
	void assertRefreshKeepsShownRows(BasicActivity screen, ListView list) throws Exception {
		// Waits for the current request to finish and lets the UI thread apply it, so item 0 is
		// the row actually on screen.
		until(() -> SystemHUB.RequestState == 2 && !SystemHUB.getCommServ().getIsWorking());
		host.step();
		Object shown = list.getAdapter().getItem(0);
		// makeRequest starts a new fetch. The loop below waits, without stepping the UI looper,
		// until the worker has parsed the reply and queued FILL_CONTENT.
		screen.makeRequest();
		long end = System.currentTimeMillis() + WAIT;
		while (!screen.basicHandler.hasMessages(BasicActivity.FILL_CONTENT)) { // parsed; the UI thread has not run since
			assertTrue(System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
		// The adapter must still return the very same row object, so the worker's parsing must
		// leave the list's data alone until the UI thread runs.
		assertSame(shown, list.getAdapter().getItem(0));
		// Runs the queued FILL_CONTENT so the caller continues with the new rows in place.
		host.step();
	}

	/** A quote list row: 涨幅% (columns 1 and 9) and the prices (2 to 6); "0.00" is no trade today. */
	static Object[] listRow(String code, String pct, String price) {
		// One price fills columns 2 to 6, so a price of "0.00" makes every price column zero. The
		// last column is the exchid value 2.
		return new Object[] { code, pct, price, price, price, price, price, "0", "0", pct, "0", "0", code, 2 };
	}

	/** Opens the page of menu node uid from the home grid. */
	<T> T open(MainFrame home, int uid, Class<T> screen) throws Exception {
		// The grid is passed position 0 and the node uid. The screen starts asynchronously, so
		// waitFor gets up to WAIT ms to produce an activity of that class.
		home.gridItemReact(0, uid);
		return screen.cast(host.waitFor(screen.asSubclass(android.app.Activity.class), WAIT));
	}

	@Test
	public void codeInputOpensTheQuoteScreenWithOrderBookAndCharts() throws Exception {
		MainFrame home = registerToHome(host, "13900000011");
		// Sets record 12, the refresh interval that SettingsTest edits, to 1 before the quote
		// screen opens. The later waits for RequestState 1 and then 2 expect another refresh to
		// start and finish.
		SystemHUB.getParameter().saveRecord(12, "1");
		home.btn2.performClick();
		// The code dialog opened by btn2 is the latest AlertDialog that Robolectric recorded.
		AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) input.findViewById(R.id.code_input)).setText("600000");
		input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		QuoteList q = (QuoteList) host.waitFor(QuoteList.class, WAIT);
		until(() -> q.quotes.getAdapter() != null && q.priceChart.pointsDataLength > 0);
		assertRefreshKeepsShownRows(q, q.quotes);
		assertEquals(10, q.quotes.getAdapter().getCount());
		// The six digits typed are kept with a market suffix, here ".2".
		assertEquals("600000.2", q.m_stkCode);
		assertEquals(12, q.stkBasicInfo.size());
		// RequestState is 1 while a request runs and 2 once it is done, as these polls read it.
		until(() -> SystemHUB.RequestState == 1);
		until(() -> SystemHUB.RequestState == 2);

		q.btn0.performClick();
		assertEquals(View.VISIBLE, q.dayCharts.getVisibility());
		assertTrue(q.minuteCharts.getVisibility() != View.VISIBLE);
		assertTrue(q.candleChart.lines.size() >= 4);
		// the days shown fit the K-line's width, the newest at the right edge
		int shown = ((List<?>) q.candleChart.lines.get(0).get("points")).size();
		// The width of the shown points, each xScaleUnit apart, less one xGap, must fit in
		// maxWidth. For example, 60 days at 5 px with a 1 px gap take 299 px, which fits a 300 px
		// chart.
		assertTrue(q.candleChart.maxWidth > 0 && shown * q.candleChart.xScaleUnit - q.candleChart.xGap <= q.candleChart.maxWidth);

		ListView book = q.quotes;
		// Tapping row 4 must start the trade login with action "tradelogin" and title 买入.
		book.performItemClick(book.getAdapter().getView(4, null, book), 4, 4);
		Intent login = shadowOf(q).getNextStartedActivity();
		assertEquals("tradelogin", login.getStringExtra("a"));
		assertEquals("买入", login.getStringExtra("t"));
	}

	@Test
	public void codeShortcutsOpenTheirPages() throws Exception {
		MainFrame home = registerToHome(host, "13900000012");
		// Each case holds the typed input, the expected page action and a fragment that the
		// request extra r must contain. Short numbers are completed to a full code (519 becomes
		// 600519, 0002 becomes 000002), letters pass through unchanged, and some two-digit inputs
		// name fixed pages.
		String[][] cases = { { "600036", "fschart", "code=600036" }, { "519", "fschart", "code=600519" },
				{ "0002", "fschart", "code=000002" }, { "ZSYH", "fschart", "code=ZSYH" },
				{ "03", "fschart", "code=000001.2" }, { "04", "fschart", "code=399001.1" },
				{ "06", "zxhq", "tc_sfuncno=4" }, { "61", "pxhq", "market=2^沪市&type=100^A股" },
				{ "68", "pxhq", "type=5^权证" } };
		for (String[] c : cases) {
			home.OnAccelerate(c[0]);
			Intent it = shadowOf(home).getNextStartedActivity();
			// The input is the assertion message, so a failure names its case.
			assertEquals(c[0], c[1], it.getStringExtra("a"));
			assertTrue(c[0], it.getStringExtra("r").contains(c[2]));
		}
		// "05" must start no activity, or one without the a extra.
		home.OnAccelerate("05");
		Intent none = shadowOf(home).getNextStartedActivity();
		assertTrue(none == null || none.getStringExtra("a") == null);
	}

	@Test
	public void rankingPagesReversesAndOffersItsMenus() throws Exception {
		MainFrame home = registerToHome(host, "13900000013");
		// all A shares of both markets, as chosen in the ranking settings
		PreferenceManager.getDefaultSharedPreferences(home).edit().putString("market", "market=1|2^深沪")
				.putString("type", "type=3^所有A股").commit();
		// Shortcut 61 opens the ranking. The wait is for a full first page of 20 rows, sorted by
		// change ascending.
		home.OnAccelerate("61");
		MarketRanking r = (MarketRanking) host.waitFor(MarketRanking.class, WAIT);
		until(() -> r.recList.size() == 20 && r.stockList.getAdapter() != null);
		assertOrdered(changes(r.recList), 1);
		// The last change and the first code of page one are kept, to check that page two follows
		// on from it and really replaced the rows.
		float lastOfFirstPage = changes(r.recList)[19];
		Object firstOfFirstPage = r.recList.get(0).get("fcode");

		r.stockList.setSelection(19);
		host.step();
		// Going idle with row 19 selected asks for the next page, so offset becomes "20", one page
		// further.
		r.onScrollStateChanged(r.stockList, android.widget.AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		assertEquals("20", r.offset);
		until(() -> r.recList.size() > 0 && !r.recList.get(0).get("fcode").equals(firstOfFirstPage));
		assertTrue(changes(r.recList)[0] >= lastOfFirstPage);
		assertOrdered(changes(r.recList), 1);

		// Clicking the change header flips the sort. The wait is for the first row to be above the
		// last, which shows that the descending reply has been applied.
		r.field2.performClick();
		until(() -> changes(r.recList).length > 1 && changes(r.recList)[0] > changes(r.recList)[changes(r.recList).length - 1]);
		assertOrdered(changes(r.recList), -1);

		String code = (String) r.recList.get(0).get("fcode");
		// ADD on row 0 appends that row's code to record 10, the comma list that SelectedStock
		// keeps.
		r.onContextItemSelected(contextItem(MarketRanking.ADD, 0));
		assertTrue(SystemHUB.getParameter().getRecord(10).contains(code));

		// Item 0 of btn0's dialog opens the ranking settings. On return from them, offset is back
		// to "0", so the ranking reloads from its first page.
		r.btn0.performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		RankParamSetting settings = (RankParamSetting) host.waitFor(RankParamSetting.class, WAIT);
		assertEquals(3, ((android.preference.PreferenceGroup) settings.getPreferenceScreen().getPreference(0)).getPreferenceCount());
		settings.finish();
		host.waitFor(MarketRanking.class, WAIT);
		assertEquals("0", r.offset);

		// Waits for that reload and applies it, so the code read from row 0 is the row that the
		// tap below hits.
		until(() -> SystemHUB.RequestState == 2 && !SystemHUB.getCommServ().getIsWorking());
		host.step(); // the list takes the new rows
		String tapped = (String) r.recList.get(0).get("fcode");
		r.stockList.performItemClick(null, 0, 0);
		QuoteList q = (QuoteList) host.waitFor(QuoteList.class, WAIT);
		assertTrue(q.m_strReqUrl.endsWith("code=" + tapped));
	}

	@Test
	public void myStocksKeepTheirListAddByCodeAndEditTheRightRow() throws Exception {
		MainFrame home = registerToHome(host, "13900000014");
		// 688999.2 is no longer quoted: its row shows "-"
		SystemHUB.getParameter().saveRecord(10, "600000.2,688999.2,000001.1");
		SelectedStock.longStkCode.clear();
		SelectedStock.addStockCode("600519.2", home);
		assertEquals("600000.2,688999.2,000001.1,600519.2", SystemHUB.getParameter().getRecord(10));

		home.OnAccelerate("06");
		SelectedStock s = (SelectedStock) host.waitFor(SelectedStock.class, WAIT);
		until(() -> s.recList.size() == 4 && s.stockList.getAdapter() != null);
		assertRefreshKeepsShownRows(s, s.stockList);
		// Typing 000002 on this screen looks it up and appends it to record 10 with suffix .1,
		// which makes a fifth row.
		s.OnAccelerate("000002");
		until(() -> SystemHUB.getParameter().getRecord(10).endsWith(",000002.1") && s.recList.size() == 5);

		// Each header click flips the order, starting with descending. In both orders, the row
		// without a quote (shown as "-") stays last, at index 4.
		for (int direction : new int[] { -1, 1, -1 }) {
			s.field2.performClick();
			assertOrdered(changes(s.recList), direction);
			assertEquals("-", s.recList.get(4).get(Constants.fieldNames[2]));
		}
		String top = (String) s.recList.get(0).get(Constants.fieldNames[10]);
		// delCode removes row 0's code, read from field 10, from record 10 and leaves four codes.
		s.delCode(0);
		assertFalse(SystemHUB.getParameter().getRecord(10).contains(top));
		assertEquals(4, SystemHUB.getParameter().getRecord(10).split(",").length);

		// a code the server doesn't know ends its lookup
		s.OnAccelerate("999999");
		until(() -> s.newStkCode == null);
	}

	@Test
	public void sectorsListTheirStocksAndRank() throws Exception {
		MainFrame home = registerToHome(host, "13900000015");
		// Node 32 opens the sector list. Its first entry, 银行, opens that sector's stocks, which
		// must be sorted by change descending, each with its change equal to its price less its
		// base.
		SectorList sectors = open(home, 32, SectorList.class);
		until(() -> sectors.mainList.getChildCount() > 0);
		TextView first = (TextView) sectors.mainList.getChildAt(0).findViewById(R.id.sectorname1);
		assertEquals("银行", first.getText().toString());
		first.performClick();
		SectorStockList stocks = (SectorStockList) host.waitFor(SectorStockList.class, WAIT);
		until(() -> stocks.recList.size() > 0 && stocks.stockList.getAdapter() != null);
		assertEquals("银行", stocks.titleText.getText().toString());
		assertOrdered(changes(stocks.recList), -1);
		assertChangeIsPriceLessBase(stocks.recList);
		// Closes the stock list and then the sector list until home is back, so node 33 is opened
		// from the grid.
		stocks.finish();
		host.waitFor(SectorList.class, WAIT).finish();
		host.waitFor(MainFrame.class, WAIT);

		SectorRanking ranking = open(home, 33, SectorRanking.class);
		until(() -> ranking.recList.size() > 1 && ranking.stockList.getAdapter() != null);
		assertOrdered(changes(ranking.recList), -1);
		assertChangeIsPriceLessBase(ranking.recList);
		assertRefreshKeepsShownRows(ranking, ranking.stockList);
	}

	@Test
	public void aStockWithoutATradeTodaySortsLast() {
		// The middle row has 0.00 for its change and every price, the no-trade-today case.
		TCRS rs = new TCRS(ChartTest.set("name,pct,price,high,low,open,now,amount,volume,pct2,bid,ask,code,exchid",
				listRow("600001", "1.00", "10.10"), listRow("600002", "0.00", "0.00"), listRow("600003", "3.00", "10.30")));
		// Both list types take the rows through fillData directly. Sorted descending, the untraded
		// row must come last and show "--", so changes() sees only two values.
		for (StockList list : new StockList[] { new SectorStockList(), new SectorRanking() }) {
			list.fillData(rs);
			assertOrdered(changes(list.recList), -1);
			assertEquals("--", list.recList.get(2).get(Constants.fieldNames[2]));
		}
	}

	@Test
	public void aQuoteWithoutAPreviousCloseShowsNoRange() {
		// a first day's listing: every price 10.00 and no previous close (column 4)
		Object[] quote = new Object[34];
		java.util.Arrays.fill(quote, "10.00");
		// Column 4 is the previous close; it is zero while every other column is 10.00.
		quote[4] = "0.00";
		QuoteList q = new QuoteList();
		q.parseQuote(new TCRS(ChartTest.set(String.join(",", java.util.Collections.nCopies(34, "c")), quote)));
		// Entry 4 of stkBasicInfo must show "--%" for its range, since there is no close to
		// measure it against.
		assertEquals("--%", ((Object[]) q.stkBasicInfo.get(4))[1]);
	}

	@Test
	public void indexAndPlainListsAndStockInfo() throws Exception {
		MainFrame home = registerToHome(host, "13900000016");
		// Nodes 1 and 2 both open GlobalIndex: node 1 must show five rows, and node 2 must have
		// the column header 最新.
		GlobalIndex domestic = open(home, 1, GlobalIndex.class);
		until(() -> domestic.recList.size() == 5 && domestic.stockList.getAdapter() != null);
		domestic.finish();
		host.waitFor(MainFrame.class, WAIT);

		GlobalIndex world = open(home, 2, GlobalIndex.class);
		until(() -> world.recList.size() > 0 && world.stockList.getAdapter() != null);
		assertEquals("最新", world.field1.getText().toString());
		assertRefreshKeepsShownRows(world, world.stockList);
		world.finish();
		host.waitFor(MainFrame.class, WAIT);

		// Node 36 opens a plain StockList that must show six rows.
		StockList plain = open(home, 36, StockList.class);
		until(() -> plain.recList.size() == 6 && plain.stockList.getAdapter() != null);
		assertRefreshKeepsShownRows(plain, plain.stockList);
		plain.finish();
		host.waitFor(MainFrame.class, WAIT);

		StockInfo info = open(home, 35, StockInfo.class);
		// StockInfo lists one item per child of menu node 10, as counted by names.
		assertEquals(names(SystemHUB.m_colTree.getTreeNode(10)).length, info.listView.getAdapter().getCount());
		info.listView.performItemClick(null, 0, 0);
		NewsView news = (NewsView) host.waitFor(NewsView.class, WAIT);
		// The news text fills in asynchronously once the article arrives, so the test polls for
		// it.
		until(() -> news.textView.getText().toString().contains("贵州茅台发布经营数据"));
	}
}
