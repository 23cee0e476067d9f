package com.lorvoza.android.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

import com.lorvoza.android.utils.MathUtils;
import com.talvirex.utils.TCRS;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the chart views. The plot is the view less paddingLeft/paddingUp (header above it) and a
 * small right and bottom margin; sizes are laid out when the view's size changes. onDraw paints the
 * background and grid, then the subclass's content, cursor and header. Holding a finger on a
 * chart with data shows the cursor at the nearest slot; lifting it hides the cursor again.
 */
public abstract class ChartView extends View {
	/** key of a volume point's header text (shown after "量:") */
	public static final String VOLUME_STR = "vstr";
	private static final float MARGIN = 2;

	/** one map per series: "name" String, "color" Integer, "points" List of point maps */
	public List<Map<String, Object>> lines;
	public Paint mPaint = new Paint();
	public Path mPath = new Path();
	public Canvas mCanvas;
	/** plot size in px, without paddings */
	public float maxWidth, maxHeight;
	/** plot's left and top edges; the header text sits headerPadding above the top edge */
	public float paddingLeft = 2, paddingUp = 22, headerPadding = 5;
	/** px per data slot */
	public float xScaleUnit;
	/** horizontal grid rows */
	public int rowNum = 4;
	public boolean isDrawCursor;
	/** slot under the cursor; the last slot when no cursor is shown */
	public int cursorScaledNum;

	public ChartView(Context context) {
		super(context);
		mPaint.setAntiAlias(true);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(1);
	}

	public float getLeftPadding() {
		return paddingLeft;
	}

	public float getUpPadding() {
		return paddingUp;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		maxWidth = Math.max(0, w - paddingLeft - MARGIN);
		maxHeight = Math.max(0, h - paddingUp - MARGIN);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		mCanvas = canvas;
		canvas.drawColor(Color.BLACK);
		if (maxWidth <= 0 || maxHeight <= 0)
			return;
		float left = getLeftPadding(), up = getUpPadding();
		mPaint.setColor(Color.DKGRAY);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setPathEffect(null);
		canvas.drawRect(left - 0.5f, up - 0.5f, left + maxWidth + 0.5f, up + maxHeight + 0.5f, mPaint);
		mPaint.setPathEffect(new DashPathEffect(new float[] { 3, 3 }, 0));
		for (int i = 1; i < rowNum; i++) {
			float y = MathUtils.rint(up + maxHeight * i / rowNum) - 0.5f;
			canvas.drawLine(left, y, left + maxWidth, y, mPaint);
		}
		for (int i = 1; i < 4; i++) {
			float x = MathUtils.rint(left + maxWidth * i / 4) - 0.5f;
			canvas.drawLine(x, up, x, up + maxHeight, mPaint);
		}
		mPaint.setPathEffect(null);
		mPath.reset();
		drawContent();
		if (isDrawCursor)
			drawCursor();
		drawHeaderInfo();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (lines == null) // no data yet, so no cursor
			return super.onTouchEvent(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			cursorScaledNum = xScaleUnit > 0 ? Math.round(getCordX(event.getX()) / xScaleUnit) : 0;
			cursorScaledNum = getCursorScaleNum();
			isDrawCursor = true;
			if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
				onActionDown();
			invalidate();
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			isDrawCursor = false;
			cursorScaledNum = Integer.MAX_VALUE;
			cursorScaledNum = getCursorScaleNum();
			invalidate();
			return true;
		}
		return super.onTouchEvent(event);
	}

	/** Called on a touch down, after the cursor moved there. */
	public void onActionDown() {
	}

	/** cursorScaledNum clamped to the points of line 0 (0 when there are none). */
	public int getCursorScaleNum() {
		Map<String, Object> line = lines == null || lines.isEmpty() ? null : lines.get(0);
		List<?> points = line == null ? null : (List<?>) line.get("points");
		int last = points == null ? 0 : points.size() - 1;
		return Math.max(0, Math.min(cursorScaledNum, last));
	}

	/** Point index of series line, or null when either is out of range. */
	@SuppressWarnings("unchecked")
	public Map<String, Object> getPointData(int line, int index) {
		if (lines == null || line < 0 || line >= lines.size())
			return null;
		List<Map<String, Object>> points = (List<Map<String, Object>>) lines.get(line).get("points");
		if (points == null || index < 0 || index >= points.size())
			return null;
		return points.get(index);
	}

	/** Strokes mPath with mPaint and starts a new path. */
	public void draw() {
		mCanvas.drawPath(mPath, mPaint);
		mPath.reset();
	}

	/** Red above base, green below, white at it. */
	public static int getTextColor(float value, float base) {
		if (value > base)
			return Color.RED;
		if (value < base)
			return Color.GREEN;
		return Color.WHITE;
	}

	/** Canvas x to chart x. */
	public float getCordX(float x) {
		return x - getLeftPadding();
	}

	/** Canvas y to chart y (origin at the plot bottom) and back. */
	public float getCordY(float y) {
		return getUpPadding() + maxHeight - y;
	}

	public abstract void drawContent();

	public abstract void drawCursor();

	public abstract void drawHeaderInfo();

	public abstract void cordMoveTo(float x, float y);

	public abstract void cordLineTo(float x, float y);

	/** Point value to px above the chart's y origin. */
	public abstract float getScaledValue(float v);

	/** A series: its name, colour and points. */
	protected static Map<String, Object> line(String name, int color, List<Map<String, Object>> points) {
		Map<String, Object> m = new HashMap<String, Object>();
		m.put("name", name);
		m.put("color", Integer.valueOf(color));
		m.put("points", points);
		return m;
	}

	/** A decimal field of the current row; 0 when it is missing or not a number. */
	protected static float num(TCRS rs, String field) {
		try {
			return Float.parseFloat(rs.toString(field));
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
