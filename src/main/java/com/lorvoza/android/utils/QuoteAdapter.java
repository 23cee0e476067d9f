package com.lorvoza.android.utils;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.talvirex.quote.ENOFloat;

import java.util.List;
import java.util.Map;

/**
 * A SimpleAdapter for quote rows. A cell is text, or a Map with "value" (ENOFloat or text) and
 * either "color" (ARGB) or "fiducial" (ENOFloat): red above it, green below it, white when equal.
 */
public class QuoteAdapter extends SimpleAdapter {
	private final String[] from;
	private final int[] to;

	public QuoteAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
		this.from = from;
		this.to = to;
	}

	@SuppressWarnings("unchecked")
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = super.getView(position, convertView, parent);
		Map<String, ?> item = (Map<String, ?>) getItem(position);
		for (int i = 0; i < to.length; i++) {
			TextView cell = (TextView) row.findViewById(to[i]);
			Object value = item.get(from[i]);
			int color = Color.WHITE;
			if (value instanceof Map) {
				Map<String, Object> m = (Map<String, Object>) value;
				value = m.get("value");
				if (m.get("color") != null) {
					color = (Integer) m.get("color");
				} else if (m.get("fiducial") != null && value instanceof ENOFloat) {
					int c = ENOFloat.compare((ENOFloat) value, (ENOFloat) m.get("fiducial"));
					color = c > 0 ? Color.RED : c < 0 ? Color.GREEN : Color.WHITE;
				}
			}
			cell.setText(value == null ? "" : value.toString());
			cell.setTextColor(color);
		}
		return row;
	}
}
