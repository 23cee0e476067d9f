/*
 * Shows a sector's stocks as a list sorted by field 2 of each row, with the rows built by
 * StockList.fillData. StkComparator multiplies each comparison by direction. A click on the header
 * that shows bannerFields[2] flips direction, rewrites that header with the matching arrow,
 * re-sorts recList and sets a new QuoteAdapter.
 */
package com.lorvoza.android.ui;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.talvirex.quote.ENOFloat;
import com.talvirex.utils.TCRS;
import com.lorvoza.android.R;
import com.lorvoza.android.utils.Constants;
import com.lorvoza.android.utils.QuoteAdapter;

import java.util.Collections;
import java.util.Comparator;
import java.util.Map;

public class SectorStockList extends StockList implements OnClickListener {
	/**
	 * -1 reverses the order of ENOFloat.compare and shows a down arrow; 1 keeps that order and
	 * shows an up arrow.
	 */
	public int direction = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Of the three headers, only the one whose text contains bannerFields[2] flips the
		// direction and re-sorts the list.
		field1.setOnClickListener(this);
		field2.setOnClickListener(this);
		field3.setOnClickListener(this);
	}

	@Override
	public void fillData(TCRS rs) {
		super.fillData(rs);
		// Sorted right after the base class fills recList, so the first display already follows
		// direction.
		Collections.sort(recList, new StkComparator());
	}

	public void onClick(View v) {
		// The flip happens before setArrowDirection so the arrow and the sort reflect the new
		// direction; for other headers setArrowDirection does nothing.
		if (((TextView) v).getText().toString().contains(bannerFields[2]))
			direction *= -1;
		setArrowDirection(v);
	}
	
	public void setBannerShowFields()
	{
		super.setBannerShowFields();
        String flag;
        if(direction == 1) flag = "\u2191";
        else flag = "\u2193";
        // Only field1 and field2 are checked, and the arrow goes on whichever of them shows
        // bannerFields[2].
        if(field1.getText().toString().contains(bannerFields[2]))
        	field1.setText(field1.getText() + flag);
        if(field2.getText().toString().contains(bannerFields[2]))
        	field2.setText(field2.getText() + flag);
	}
	
	public void setArrowDirection(View v)
	{
		TextView textView = (TextView) v;
		if(textView.getText().toString().contains(bannerFields[2]))
		{
			String noAsc = "";
			// A "<" already in the header text is kept as a prefix of the new text.
			if(textView.getText().toString().contains("<")) noAsc = "<";
			if(direction == -1)
			{
				textView.setText(noAsc + Constants.m_tableFields[2] + "\u2193");
			}
			else if(direction == 1)
			{
				textView.setText(noAsc + Constants.m_tableFields[2] + "\u2191");
			}
			// Re-sorting and setting a new adapter make the list follow the new direction.
			Collections.sort(recList, new StkComparator());
			stockList.setAdapter(new QuoteAdapter(this, recList, R.layout.stk_list_item, showFields, viewIds));
		}
	}

	protected class StkComparator implements Comparator {
		@SuppressWarnings("unchecked")
		public int compare(Object object0, Object object1) {
			try {
				Map<String, Object> map0 = (Map<String, Object>) object0;
				Map<String, Object> map1 = (Map<String, Object>) object1;
				Map<String, Object> value0 = (Map<String, Object>) map0
						.get(Constants.fieldNames[2]);
				Map<String, Object> value1 = (Map<String, Object>) map1
						.get(Constants.fieldNames[2]);
				ENOFloat ft0 = (ENOFloat) value0.get("value");
				ENOFloat ft1 = (ENOFloat) value1.get("value");
				// Rows whose field 2 is not a value map fail the cast or hit a null. They go after
				// every row with one rather than aborting the sort.
				return direction * ENOFloat.compare(ft0, ft1);
			} catch (Exception e) {
				return noValueLast(object0, object1);
			}
		}
	}
}
