package com.lorvoza.android.ui;

import android.content.Context;
import android.graphics.Color;

import com.talvirex.utils.TCRS;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Base of the intraday charts (LineView, HistogramView). The 241 minute slots of a trading day
 * (09:30-11:30, 13:01-15:00) span the plot width: slot 0 at the left edge, slot 240 at the right.
 */
public abstract class TimeDivsionChart extends ChartView {
	private static final int SLOTS = 241;

	/** LineView: largest |fraction of change|; HistogramView: largest volume. Always above 0. */
	public float maxAbsValue = 0.01f;
	/** number of minutes received */
	public int pointsDataLength;

	public TimeDivsionChart(Context context) {
		super(context);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		xScaleUnit = maxWidth / (SLOTS - 1);
	}

	/** Slot index to "HH:MM": 0 is 09:30, 120 is 11:30, 121 is 13:01, 240 is 15:00. */
	public String getTimeByIndex(int index) {
		index = Math.max(0, Math.min(index, SLOTS - 1));
		int m = index <= 120 ? 9 * 60 + 30 + index : 13 * 60 + index - 120;
		return String.format(Locale.US, "%02d:%02d", m / 60, m % 60);
	}

	/**
	 * Fills a price/average chart and its volume chart from a minute set (columns time, price, avg,
	 * volume; row i is slot i) and redraws both. Call on the UI thread. A minute without a price or
	 * average keeps the previous value. The two views then show the cursor together.
	 */
	public static void feed(TCRS minutes, float prevClose, final LineView price, final HistogramView volume) {
		int n = Math.min(minutes.getRecords(), SLOTS);
		minutes.moveFirst();
		float base = prevClose > 0 ? prevClose : num(minutes, "price");
		if (base <= 0)
			base = 1;
		List<Map<String, Object>> pricePoints = new ArrayList<Map<String, Object>>();
		List<Map<String, Object>> avgPoints = new ArrayList<Map<String, Object>>();
		List<Map<String, Object>> volPoints = new ArrayList<Map<String, Object>>();
		float p = 0, a = 0, maxAbs = 0.01f, maxVol = 1;
		for (int i = 0; i < n; i++) {
			minutes.moveTo(i);
			float pr = num(minutes, "price"), av = num(minutes, "avg");
			int vol = (int) num(minutes, "volume");
			if (pr > 0)
				p = (pr - base) / base;
			if (av > 0)
				a = (av - base) / base;
			maxAbs = Math.max(maxAbs, Math.max(Math.abs(p), Math.abs(a)));
			maxVol = Math.max(maxVol, vol);
			pricePoints.add(point("p", p));
			avgPoints.add(point("p", a));
			Map<String, Object> v = point("v", vol);
			v.put(VOLUME_STR, String.valueOf(vol));
			volPoints.add(v);
		}
		List<Map<String, Object>> priceLines = new ArrayList<Map<String, Object>>();
		priceLines.add(line("price", Color.WHITE, pricePoints));
		priceLines.add(line("avg", Color.YELLOW, avgPoints));
		List<Map<String, Object>> volLines = new ArrayList<Map<String, Object>>();
		volLines.add(line("volume", Color.YELLOW, volPoints));

		price.setOpenPrice(base);
		price.lines = priceLines;
		price.maxAbsValue = maxAbs;
		volume.lines = volLines;
		volume.maxAbsValue = maxVol;
		for (TimeDivsionChart c : new TimeDivsionChart[] { price, volume }) {
			c.pointsDataLength = n;
			c.cursorScaledNum = Math.max(0, n - 1);
			c.isDrawCursor = false;
			c.invalidate();
		}
	}

	private static Map<String, Object> point(String key, float value) {
		Map<String, Object> m = new HashMap<String, Object>();
		m.put(key, Float.valueOf(value));
		return m;
	}


}
