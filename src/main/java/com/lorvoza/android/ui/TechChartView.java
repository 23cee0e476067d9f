package com.lorvoza.android.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;

import com.talvirex.utils.TCRS;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the K-line charts (CandleStickView, ReferenceView). Slot i spans
 * [i*(candleWidth+xGap), i*(candleWidth+xGap)+candleWidth]; point values are fractions of the
 * window's range minVal..maxVal, drawn with y up from the plot bottom (1 = plot top).
 */
public abstract class TechChartView extends ChartView {
	/** indicator under the K-line: "BOLL", "SAR", "" (volume) or a name such as "MACD" */
	public static String techType = "";

	/** candle body width and gap between candles, in px */
	public float candleWidth = 6, xGap = 2;
	/** value range of the shown window */
	public float minVal, maxVal = 1;

	public TechChartView(Context context) {
		super(context);
		xScaleUnit = candleWidth + xGap;
	}

	public float getTranslatedX(float x) {
		return x + getLeftPadding();
	}

	public float getTranslatedY(float y) {
		return getUpPadding() + maxHeight - y;
	}

	public void cordMoveTo(float x, float y) {
		mPath.moveTo(getTranslatedX(x), getTranslatedY(y));
	}

	public void cordLineTo(float x, float y) {
		mPath.lineTo(getTranslatedX(x), getTranslatedY(y));
	}

	/** Fraction of the range to px. */
	public float getScaledValue(float f) {
		return f * maxHeight;
	}

	/** Starts the content: a fresh path and a plain stroke paint (grid is drawn by onDraw). */
	public void drawContent() {
		xScaleUnit = candleWidth + xGap;
		mPath.reset();
		mPaint.setPathEffect(null);
		mPaint.setStyle(Paint.Style.STROKE);
	}

	/**
	 * Fills a K-line chart (candles, MA5/10/30) and its volume chart from a day set (columns date,
	 * open, high, low, close, volume, ma5, ma10, ma30; oldest first) and redraws both. Call on the
	 * UI thread, after layout: only the latest days that fit the candle chart's width are shown
	 * (all of them before layout). The two views then show the cursor together.
	 */
	public static void feed(TCRS days, final CandleStickView candles, final ReferenceView volume) {
		int total = days.getRecords();
		float unit = candles.candleWidth + candles.xGap;
		int fit = candles.maxWidth > 0 ? Math.max(1, (int) ((candles.maxWidth - candles.candleWidth) / unit) + 1) : total;
		int from = Math.max(0, total - fit);
		String[] ma = { "ma30", "ma10", "ma5" };
		float min = Float.MAX_VALUE, max = -Float.MAX_VALUE, maxVol = 1;
		for (int i = from; i < total; i++) {
			days.moveTo(i);
			min = Math.min(min, num(days, "low"));
			max = Math.max(max, num(days, "high"));
			for (String k : ma) {
				float v = num(days, k);
				if (v > 0) {
					min = Math.min(min, v);
					max = Math.max(max, v);
				}
			}
			maxVol = Math.max(maxVol, num(days, "volume"));
		}
		if (total == from) {
			min = 0;
			max = 1;
		} else if (max <= min) {
			min -= 0.01f;
			max += 0.01f;
		}
		float range = max - min;

		// lines 1, 2, 3 = MA30, MA10, MA5, as drawHeaderInfo reads them
		List<Map<String, Object>> candlePoints = new ArrayList<Map<String, Object>>();
		List<List<Map<String, Object>>> maPoints = new ArrayList<List<Map<String, Object>>>();
		for (int k = 0; k < ma.length; k++)
			maPoints.add(new ArrayList<Map<String, Object>>());
		List<Map<String, Object>> volPoints = new ArrayList<Map<String, Object>>();
		for (int i = from; i < total; i++) {
			days.moveTo(i);
			float open = num(days, "open"), close = num(days, "close");
			Map<String, Object> c = new HashMap<String, Object>();
			c.put(CandleStickView.CANDLE_TOP, (num(days, "high") - min) / range);
			c.put(CandleStickView.CANDLE_LOW, (num(days, "low") - min) / range);
			c.put(CandleStickView.CANDLE_OPEN, (open - min) / range);
			c.put(CandleStickView.CANDLE_CLOSE, (close - min) / range);
			candlePoints.add(c);
			for (int k = 0; k < ma.length; k++) {
				float v = num(days, ma[k]);
				// A day without an average (0) gets the fraction of a price just below 0, so
				// CandleStickView.drawLine skips it while it leads the line.
				Map<String, Object> p = new HashMap<String, Object>();
				p.put("p", ((v > 0 ? v : -0.01f) - min) / range);
				maPoints.get(k).add(p);
			}
			Map<String, Object> v = new HashMap<String, Object>();
			v.put("p", num(days, "volume") / maxVol);
			v.put("c", open > close ? Color.GREEN : open == close ? Color.WHITE : Color.RED);
			volPoints.add(v);
		}
		List<Map<String, Object>> candleLines = new ArrayList<Map<String, Object>>();
		candleLines.add(line(CandleStickView.CANDLE, Color.RED, candlePoints));
		candleLines.add(line(CandleStickView.MA30, CandleStickView.refColors[2], maPoints.get(0)));
		candleLines.add(line(CandleStickView.MA10, CandleStickView.refColors[1], maPoints.get(1)));
		candleLines.add(line(CandleStickView.MA5, CandleStickView.refColors[0], maPoints.get(2)));
		List<Map<String, Object>> volLines = new ArrayList<Map<String, Object>>();
		volLines.add(line("v", Color.RED, volPoints));

		techType = "";
		candles.lines = candleLines;
		candles.minVal = min;
		candles.maxVal = max;
		volume.lines = volLines;
		volume.minVal = 0;
		volume.maxVal = maxVol;
		for (TechChartView c : new TechChartView[] { candles, volume }) {
			c.cursorScaledNum = Math.max(0, total - from - 1);
			c.isDrawCursor = false;
			c.invalidate();
		}
	}


}
