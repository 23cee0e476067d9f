/*
 * Opens news three ways — from the home grid, from sub-menus, and from a mark on the price chart —
 * and checks what NewsView shows. text waits for a NewsView's reply to fill its text view.
 * openChild clicks a named entry of the sub-menu on top and waits for the NewsView it opens. Each
 * test first registers its own number and reaches the home screen.
 */
package com.lorvoza.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.widget.ListView;

import com.lorvoza.android.system.SystemHUB;
import com.lorvoza.android.ui.ListMenu;
import com.lorvoza.android.ui.NewsList;
import com.lorvoza.android.ui.NewsView;
import com.lorvoza.android.ui.QuoteList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The news screens against the stand-in's news items. */
@RunWith(RobolectricTestRunner.class)
public class NewsTest extends StandInTest {
	/** The text a news screen shows once its reply is in. */
	String text(NewsView view) throws Exception {
		// The text view stays empty until the reply is in, so reading it earlier would give a
		// blank.
		until(() -> view.textView.getText().length() > 0);
		return view.textView.getText().toString();
	}

	/** Opens child name of the sub-menu list on top. */
	NewsView openChild(String name) throws Exception {
		clickItem(name);
		return (NewsView) host.waitFor(NewsView.class, WAIT);
	}

	@Test
	public void newsListOpensItsItemsInTheChosenFontSize() throws Exception {
		MainFrame home = registerToHome(host, "13900000021");
		// Saved before any news screen opens. The closing assertion expects 15sp text in NewsView
		// with it set.
		SystemHUB.getParameter().saveRecord(17, "1");
		home.gridItemReact(0, 749);
		NewsList list = (NewsList) host.waitFor(NewsList.class, WAIT);
		until(() -> list.list.getAdapter() != null);
		assertEquals(3, list.list.getAdapter().getCount());
		list.list.performItemClick(null, 0, 0);
		NewsView view = (NewsView) host.waitFor(NewsView.class, WAIT);
		assertTrue(text(view).startsWith("本周新股申购安排"));
		// getTextSize is in pixels, so 15sp is scaled by scaledDensity: at 1.0 it is 15 px, and at
		// 2.0 it is 30 px.
		assertEquals(15 * view.getResources().getDisplayMetrics().scaledDensity, view.textView.getTextSize(), 0.01);
	}

	@Test
	public void newsColumnsOfStocksFundsAndNewIssues() throws Exception {
		MainFrame home = registerToHome(host, "13900000022");
		home.gridItemReact(1, 10);
		assertTrue(text(openChild("公司新闻")).contains("贵州茅台发布经营数据"));
		// Closes the news and then its sub-menu, so home is on top for the next column.
		host.top().finish();
		host.waitFor(ListMenu.class, WAIT).finish();

		home.gridItemReact(2, 11);
		assertTrue(text(openChild("基金公告")).startsWith("关于基金分红的公告"));
	}

	@Test
	public void chartNewsMarksOpenTheirNews() throws Exception {
		System.setProperty("standin.now", "2026-12-15T15:30");
		MainFrame home = registerToHome(host, "13900000023");
		home.OnAccelerate("600000");
		QuoteList q = (QuoteList) host.waitFor(QuoteList.class, WAIT);
		until(() -> q.priceChart.infoRadarData != null);
		// infoRadarData maps a chart position, held as a string, to a news id.
		assertEquals("1001", q.priceChart.infoRadarData.get("35"));
		assertEquals("1002", q.priceChart.infoRadarData.get("150"));

		// Draws onto an off-screen bitmap of the chart's own size, so its scale is set before the
		// touch x is computed.
		q.priceChart.draw(new Canvas(Bitmap.createBitmap(q.priceChart.getWidth(), q.priceChart.getHeight(), Bitmap.Config.ARGB_8888)));
		// The x of the mark at position 35 is the left padding plus 35 scale units; for example 10
		// + 4.0 × 35 = 150.
		float x = q.priceChart.getLeftPadding() + q.priceChart.xScaleUnit * 35;
		q.priceChart.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 50, 0));
		NewsView view = (NewsView) host.waitFor(NewsView.class, WAIT);
		// The request carries the id found at position 35 and the pinned day.
		assertTrue(view.m_strReqUrl.contains("lmdm=xxld&id=1001&date=20261215"));
		assertTrue(text(view).startsWith("浦发银行盘中成交放大"));
	}
}
