/*
 * Draws the items made by buildColorText row by row across a fixed number of columns: each name in
 * white, then its value and unit in the item's own colour. The view's height comes from the row
 * count.
 */
package com.lorvoza.android.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/** A grid of "name value unit" items, the value in its own colour (0: the normal text colour). */
public class CompInfoView extends View {
	private static final float TEXT_SIZE = 16f;
	private static final float LINE_HEIGHT = 24f;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final List<Object[]> items = new ArrayList<Object[]>();
	private int columns = 1;

	public CompInfoView(Context context) {
		super(context);
		paint.setTextSize(TEXT_SIZE);
	}

	public static Object buildColorText(String name, String value, int color, String unit) {
		// onDraw reads this array by position: 0 name, 1 value, 2 colour, 3 unit.
		return new Object[] { name, value, color, unit };
	}

	public void clearConent() {
		items.clear();
	}

	@SuppressWarnings("rawtypes")
	public void addContent(ArrayList list, int columns) {
		// Items are appended to those already held, so clearConent must run first to replace them.
		// Each element must be an array from buildColorText, or the cast fails.
		for (Object o : list)
			items.add((Object[]) o);
		this.columns = columns;
		requestLayout();
	}

	protected void onMeasure(int widthSpec, int heightSpec) {
		// Ceiling division: 7 items in 3 columns give 3 rows, so the height is 3×24+4 = 76 px.
		int rows = (items.size() + columns - 1) / columns;
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthSpec), (int) (rows * LINE_HEIGHT + 4));
	}

	protected void onDraw(Canvas canvas) {
		float cellWidth = getWidth() / (float) columns;
		for (int i = 0; i < items.size(); i++) {
			Object[] item = items.get(i);
			float x = (i % columns) * cellWidth + 2;
			// Each baseline sits 6 px above its row's bottom: row 0 at 18 and row 1 at 42.
			float y = (i / columns + 1) * LINE_HEIGHT - 6;
			paint.setColor(Color.WHITE);
			canvas.drawText(item[0] + " ", x, y, paint);
			x += paint.measureText(item[0] + " ");
			int color = (Integer) item[2];
			// A colour of 0 is fully transparent in Android, so it is drawn as white instead.
			paint.setColor(color == 0 ? Color.WHITE : color);
			canvas.drawText(item[1] + "" + item[3], x, y, paint);
		}
	}
}
