/*
 * Draws a volume bar chart on the time-division chart base. drawContent turns each point of each
 * line into a vertical segment, built with cordMoveTo and cordLineTo, which flip chart coordinates
 * into screen pixels, and strokes each line in its own color. drawCursor adds a white vertical
 * line at the cursor, and drawHeaderInfo prints the first line's volume at the cursor or at the
 * last point.
 */
package com.lorvoza.android.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;

import com.lorvoza.android.utils.MathUtils;

import java.util.List;
import java.util.Map;

/**
 * 柱状图
 */
public class HistogramView extends TimeDivsionChart {

	public HistogramView(Context context) {
		super(context);
	}

	@Override
	public void cordLineTo(float x, float y) {
		// Chart y grows upward, so it is negated and shifted by maxHeight plus top padding;
		// rounding and then adding 0.5 puts the point on a pixel center. Example: maxHeight 100,
		// top padding 20 and y 30 give 90.5.
		mPath.lineTo(0.5f + MathUtils.rint(x + getLeftPadding()),
				0.5f + MathUtils.rint(-y + maxHeight + getUpPadding()));
	}

	@Override
	public void cordMoveTo(float x, float y) {
		mPath.moveTo(0.5f + MathUtils.rint(x + getLeftPadding()),
				0.5f + MathUtils.rint(-y + maxHeight + getUpPadding()));
	}

	@Override
	public void drawContent() {
		mPath.reset();
		mPaint.setPathEffect(null);
		if (lines == null || lines.size() < 1)
			return;
		for (int i = 0; i < lines.size(); i++) {
			Map<String, Object> line = lines.get(i);
			int color = (Integer) line.get("color");
			String fieldName = (String) line.get("name");
			@SuppressWarnings("unchecked")
			List<Map<String, Object>> points = (List<Map<String, Object>>) line
					.get("points");
			if (points == null || points.size() < 1)
				continue;
			mPaint.setColor(color);
			for (int j = 0; j < points.size(); j++) {
				// Each bar starts 2 units above the axis and rises by its scaled value; with
				// xScaleUnit 4, bar 3 stands at x 12.
				cordMoveTo(xScaleUnit * j, 2);
				Float value = (Float) points.get(j).get("v");
				cordLineTo(xScaleUnit * j, 2 + getScaledValue(value));
			}
			// All bars of one line go into the path first and are stroked together in that line's
			// color.
			draw();
		}
	}

	@Override
	public void drawCursor() {
		float x = xScaleUnit * getCursorScaleNum();
		mPaint.setColor(Color.WHITE);
		cordMoveTo(x, 0);
		cordLineTo(x, maxHeight);
		draw();
	}

	@Override
	public void drawHeaderInfo() {
		String headerInfo = "量:";
		int cursorNum = isDrawCursor ? cursorScaledNum
				: (pointsDataLength - 1);
		Map<String, Object> point = getPointData(0, cursorNum);
		if (point != null) {
			headerInfo += point.get(ChartView.VOLUME_STR);
		}
		Paint mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setTextSize(15.0f);
		mPaint.setColor(Color.YELLOW);
		mCanvas.drawText(headerInfo, getLeftPadding(), getUpPadding() - headerPadding, mPaint);
	}

	@Override
	public float getCordX(float x) {
		return x - getLeftPadding();
	}

	@Override
	public float getCordY(float y) {
		// 绘图区最上面距离坐标系最下面的距离为height
		return -y + getUpPadding() + maxHeight;
	}

	@Override
	public float getScaledValue(float v) {
		// Scales so that maxAbsValue reaches 90% of the drawing height, with a floor of 1 so tiny
		// volumes still show: maxHeight 100, maxAbsValue 500 and v 250 give 45, while v 1 gives
		// 0.18, raised to 1.
		float value = v * 0.9f * maxHeight / maxAbsValue;
		if(value < 1.0f) value = 1.0f;
		return value;
	}

	public String[] getVolumeScaleValues() {
		// Builds rowNum + 1 axis labels from maxAbsValue downward in equal steps, leaving the
		// bottom one empty; maxAbsValue 400 and rowNum 4 give 400, 300, 200, 100 and then an empty
		// label.
		String[] values = new String[rowNum + 1];
		for (int i = 0; i < rowNum; i++) {
			values[i] = String.valueOf(maxAbsValue - i * maxAbsValue / rowNum);
		}
		values[rowNum] = "";
		return values;
	}

}
