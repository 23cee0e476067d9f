/*
 * Builds TCRS record sets in memory with set(), feeds them to the minute and day chart feeders,
 * and checks the resulting scale factors, point values, pixel coordinates and cursor positions
 * against hand-worked numbers. Views are measured and laid out to W by H before feeding, since
 * scaling depends on plot size. drawTo renders a chart to a bitmap canvas, and touch sends one
 * event at a chosen x with y fixed at 50.
 */
package com.lorvoza.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

import com.lorvoza.android.ui.CandleStickView;
import com.lorvoza.android.ui.ChartView;
import com.lorvoza.android.ui.HistogramView;
import com.lorvoza.android.ui.LineView;
import com.lorvoza.android.ui.ReferenceView;
import com.lorvoza.android.ui.TechChartView;
import com.lorvoza.android.ui.TimeDivsionChart;
import com.talvirex.utils.TCRS;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Hashtable;

/** The chart feeders and scaling on small known series, drawn to a bitmap. */
@RunWith(RobolectricTestRunner.class)
public class ChartTest {
	// 244 x 224 leaves a 240 x 200 plot (paddings 2 left, 22 up, 2 right and bottom)
	static final int W = 244, H = 224;
	Context ctx = RuntimeEnvironment.getApplication();

	@Test
	public void minuteChartsScaleToTheLargestMoveAndVolume() {
		// "10.10" and the other prices have a '.', so set() makes them float columns; the times
		// are text and the volumes int.
		TCRS minutes = new TCRS(set("time,price,avg,volume",
				new Object[] { "09:30", "10.10", "10.10", 1000 },
				new Object[] { "09:31", "9.80", "9.95", 3000 },
				new Object[] { "09:32", "10.20", "10.00", 2000 }));
		LineView price = new LineView(ctx);
		HistogramView volume = new HistogramView(ctx);
		layOut(price);
		layOut(volume);
		// Each price becomes its move against 10f: (9.80 - 10) / 10 = -0.02 and (10.20 - 10) / 10
		// = +0.02.
		TimeDivsionChart.feed(minutes, 10f, price, volume);

		assertEquals(1f, price.xScaleUnit, 1e-6); // 240 px over 240 minute steps
		assertEquals(0.02f, price.maxAbsValue, 1e-5);
		assertEquals(3, price.pointsDataLength);
		assertEquals(-0.02f, (Float) price.getPointData(0, 1).get("p"), 1e-5);
		// The feeder made no line with index 2, so getPointData returns null there.
		assertNull(price.getPointData(2, 0));
		// 10.20 is the largest move, so it lies on the plot's top edge
		float y = price.getScaledValue((Float) price.getPointData(0, 2).get("p"));
		// A move equal to the largest, 0.02, scales to half the 200 px plot height, 100 px above
		// the middle line; the middle is at 22 + 100 = 122, so the point lies at 122 - 100 = 22,
		// the top padding.
		assertEquals(100f, y, 0.01);
		assertEquals(22f, price.getCordY(y), 0.01);
		assertEquals(3000f, volume.maxAbsValue, 0);
		// The largest volume, 3000, maps to a bar of 180 px.
		assertEquals(180f, volume.getScaledValue(3000f), 0.01);
		assertEquals("3000", volume.getPointData(0, 1).get(ChartView.VOLUME_STR));
		// Index 120 is 11:30, the end of the 120 morning minutes, and index 121 jumps past the
		// break to 13:01; index 240 ends the day at 15:00.
		assertEquals("13:01", price.getTimeByIndex(121));
		assertEquals("15:00", price.getTimeByIndex(240));

		// a tap when the news marks have come but the chart has not been drawn yet
		price.setInfoRadar(new Hashtable<String, String>(), minutes);
		// x = 2 padding + 1 px is minute 1 at 1 px per minute; the tap comes before the first draw
		// and must not throw.
		touch(price, MotionEvent.ACTION_DOWN, 2 + 1);
		drawTo(price);
		drawTo(volume);
		// holding the finger at minute 1 of the price chart puts the cursor there
		touch(price, MotionEvent.ACTION_DOWN, 2 + 1);
		assertTrue(price.isDrawCursor);
		assertEquals(1, price.cursorScaledNum);
		drawTo(price);
		touch(price, MotionEvent.ACTION_UP, 2 + 1);
		assertFalse(price.isDrawCursor);
		// Lifting the finger hides the cursor and moves it back to the last point, index 2.
		assertEquals(2, price.cursorScaledNum);
	}

	@Test
	public void dayChartsScaleToTheWindowRange() {
		TCRS days = new TCRS(set("date,open,high,low,close,volume,ma5,ma10,ma30",
				new Object[] { 20240102, "10.00", "11.00", "9.50", "10.50", 100, "0", "0", "0" },
				new Object[] { 20240103, "10.50", "12.00", "10.00", "10.20", 300, "10.40", "0", "0" },
				new Object[] { 20240104, "10.20", "10.80", "10.10", "10.60", 200, "10.45", "10.30", "0" }));
		CandleStickView candles = new CandleStickView(ctx);
		ReferenceView volume = new ReferenceView(ctx);
		layOut(candles);
		layOut(volume);
		TechChartView.feed(days, candles, volume);

		// The bounds are the lowest low, 9.50, and the highest high, 12.00.
		assertEquals(9.5f, candles.minVal, 1e-5);
		assertEquals(12f, candles.maxVal, 1e-5);
		assertEquals("", TechChartView.techType);
		// Four lines are drawn, with MA5 at index 3.
		assertEquals(4, candles.lines.size());
		assertEquals(CandleStickView.MA5, candles.lines.get(3).get("name"));
		// the 12.00 high is the plot's top edge, the 9.50 low its bottom edge
		float top = candles.getScaledValue((Float) candles.getPointData(0, 1).get(CandleStickView.CANDLE_TOP));
		assertEquals(22f, candles.getTranslatedY(top), 0.01);
		float low = candles.getScaledValue((Float) candles.getPointData(0, 0).get(CandleStickView.CANDLE_LOW));
		// 9.50 maps to 22 + 200 = 222, the bottom of the plot.
		assertEquals(222f, candles.getTranslatedY(low), 0.01);
		// getOriValByPercent turns MA5's stored fraction back into the price 10.40 of day 2.
		assertEquals(10.40f, candles.getOriValByPercent((Float) candles.getPointData(3, 1).get("p")), 1e-4);
		// Day 2's volume of 300 is the largest, so its fraction is 300 / 300 = 1.
		assertEquals(1f, (Float) volume.getPointData(0, 1).get("p"), 1e-6);
		// The cursor starts on the last candle, index 2.
		assertEquals(2, candles.cursorScaledNum);

		drawTo(candles);
		drawTo(volume);
		// x = 13 lies inside candle 1, so the tap moves the cursor from 2 to 1.
		touch(candles, MotionEvent.ACTION_DOWN, 2 + 8 + 3); // the middle of candle 1
		assertEquals(1, candles.cursorScaledNum);
		drawTo(candles);
	}

	@Test
	public void aTouchBeforeTheDataShowsNoCursor() {
		// Neither chart was fed; a tap must leave the cursor hidden and drawing must still work.
		for (ChartView chart : new ChartView[] { new LineView(ctx), new CandleStickView(ctx) }) {
			layOut(chart);
			touch(chart, MotionEvent.ACTION_DOWN, 50);
			assertFalse(chart.isDrawCursor);
			drawTo(chart);
		}
	}

	static void layOut(View v) {
		// EXACTLY specs force the size to 244 by 224 whatever the view asks for, and layout then
		// gives it those bounds.
		v.measure(View.MeasureSpec.makeMeasureSpec(W, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(H, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, W, H);
	}

	static void drawTo(ChartView v) {
		Canvas c = new Canvas(Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888));
		v.draw(c);
		// The chart keeps the canvas from its last draw in mCanvas, which shows that draw reached
		// the chart's own drawing code.
		assertSame(c, v.mCanvas);
	}

	static void touch(View v, int action, float x) {
		// y = 50 is inside the plot; only x matters to the checks.
		MotionEvent e = MotionEvent.obtain(0, 0, action, x, 50, 0);
		v.dispatchTouchEvent(e);
		// recycle gives the event back to the system's pool once it has been dispatched.
		e.recycle();
	}

	/**
	 * One TCRS set in the layout described in TCRS.java. A column's type follows its first row's
	 * value: Integer gives int, a String of digits with a '.' gives float, any other String text.
	 */
	static byte[] set(String columns, Object[]... rows) {
		String[] names = columns.split(",");
		byte[] types = new byte[names.length];
		for (int i = 0; i < names.length; i++) {
			// Only the first row decides the type: the day rows' "0" in the ma columns has no '.',
			// so those columns become text, and TCRS getters parse them.
			Object v = rows[0][i];
			types[i] = v instanceof Integer ? TCRS.T_INT
					: ((String) v).matches("-?\\d+\\.\\d+") ? TCRS.T_FLOAT : TCRS.T_STRING;
		}
		// Little-endian order matches what TCRS reads, and 8192 bytes is ample for these small
		// sets.
		ByteBuffer b = ByteBuffer.allocate(8192).order(ByteOrder.LITTLE_ENDIAN);
		// A 0 reserves the size field, which is overwritten once the length is known.
		b.putInt(0);
		str(b, "test");
		b.put((byte) 0);
		str(b, "");
		b.putShort((short) names.length);
		for (int i = 0; i < names.length; i++) {
			b.put(types[i]);
			str(b, names[i]);
			// The column name also serves as its description, and the following 0 marks the column
			// as visible.
			str(b, names[i]);
			b.put((byte) 0);
		}
		b.putInt(rows.length);
		for (Object[] row : rows)
			for (int i = 0; i < names.length; i++) {
				if (types[i] == TCRS.T_INT) {
					b.putInt((Integer) row[i]);
				} else if (types[i] == TCRS.T_FLOAT) {
					// "10.10" is stored as unscaled 1010 and unit 2.
					BigDecimal d = new BigDecimal((String) row[i]);
					b.putInt(d.unscaledValue().intValue());
					b.put((byte) d.scale());
				} else {
					str(b, (String) row[i]);
				}
			}
		// The absolute put writes the final length at offset 0, and that length counts the size
		// field itself, as TCRS expects.
		b.putInt(0, b.position());
		return Arrays.copyOf(b.array(), b.position());
	}

	static void str(ByteBuffer b, String s) {
		byte[] u = s.getBytes(StandardCharsets.UTF_8);
		// The u16 byte length goes before the UTF-8 bytes, the TCRS str layout.
		b.putShort((short) u.length);
		b.put(u);
	}
}
