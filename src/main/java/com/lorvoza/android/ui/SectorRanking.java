/*
 * Lists sector rankings under a header that sorts by the change column. fillData turns each record
 * into a row map holding the name, the price against the previous price, column 1 and the price
 * change, plus an "fcode" built from the code and exchange id, and then sorts the rows.
 * StkComparator sorts on field 2 multiplied by direction. A click on the field2 header flips
 * direction, updates that header's arrow and rebuilds the list adapter.
 */
package com.lorvoza.android.ui;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.talvirex.quote.ENOFloat;
import com.talvirex.utils.TCRS;
import com.lorvoza.android.R;
import com.lorvoza.android.system.SystemHUB;
import com.lorvoza.android.utils.Constants;
import com.lorvoza.android.utils.QuoteAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class SectorRanking extends StockList implements OnClickListener {
	/**
	 * Sort sign for StkComparator: -1 reverses the order of ENOFloat.compare and shows a down
	 * arrow, while 1 keeps that order and shows an up arrow.
	 */
	public int direction = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setBannerFields(new String[]{"名称","现价","涨幅%","涨跌"});
		field2.setOnClickListener(this);
	}
	
	public Object buildRequestData() {
		// Sends the inherited request URL unchanged.
		return m_strReqUrl;
	}
	
	public boolean onTouch(View v, MotionEvent event) {
		// Passes the touch to the view's own onTouchEvent and returns its result.
		return v.onTouchEvent(event);
	}
	
	public void fillData(TCRS rs) {
		// A new row list is made on every call, so rows from an earlier response are dropped.
		recList = new ArrayList<Map<String, Object>>();
		SystemHUB.println(new StringBuilder("Count:").
				append(rs.getRecords()).toString());
		for(int i = 0; i < rs.getRecords(); i++)
		{
			Map<String, Object> tempMap = new HashMap<String, Object>();
			rs.moveTo(i);
			ENOFloat lastprice = rs.getENOFloat(4);
			ENOFloat price = rs.getENOFloat(2);
			// The key joins the code and the exchange id with a dot; code "ABC" with exchid 2
			// gives "ABC.2".
			String fcode = rs.toString("code") + "." + rs.getShortInt("exchid");
			tempMap.put(Constants.fieldNames[0], rs.toString(0));
			// When column 2 is not positive, fields 1 and 2 hold the string "--" instead of a
			// value map. StkComparator puts those rows last.
			if(price.m_nValue > 0)
			{
				Map<String, Object> no3 = new HashMap<String, Object>();
				no3.put("value", price);
				no3.put("fiducial", lastprice);
				tempMap.put(Constants.fieldNames[1], no3);

				
				Map<String, Object> no2 = new HashMap<String, Object>();
				no2.put("value", rs.getENOFloat(1));
				no2.put("fiducial", new ENOFloat());
				tempMap.put(Constants.fieldNames[2], no2);
			}
			else
			{
				tempMap.put(Constants.fieldNames[1], "--");
				tempMap.put(Constants.fieldNames[2], "--");
			}
			
			// The change is computed for every row, also when column 2 is not positive, as column
			// 2 minus column 4; 10.5 and 10.0 give 0.5.
			Map<String, Object> no4 = new HashMap<String, Object>();
			no4.put("value", ENOFloat.sub(price, lastprice));
			no4.put("fiducial", new ENOFloat(0));
			tempMap.put(Constants.fieldNames[3], no4);
			
			tempMap.put("fcode", fcode);
			
			recList.add(tempMap);
		}
		// Rows are sorted before display, in the current direction.
		Collections.sort(recList, new StkComparator());
	}
	
	public void setBannerShowFields()
	{
		field0.setText(bannerFields[0]);
		field1.setText(bannerFields[1]);
		field2.setText(bannerFields[2]);
		field3.setText(bannerFields[3]);
		String flag;
		// The arrow matches direction, so the header shows the order that StkComparator applies.
		if(direction == 1)
			flag = "\u2191";
		else flag = "\u2193";
		field2.setText(field2.getText() + flag);
	}
	
	public void setArrowDirection(View v)
	{
		TextView textView = (TextView) v;
		// Acts only on the header that shows bannerFields[2]; a leading "<" in its text is kept
		// when the text is replaced.
		if(textView.getText().toString().contains(bannerFields[2]))
		{
			String noAsc = "";
			if(textView.getText().toString().contains("<")) noAsc = "<";
			if(direction == -1)
			{
				textView.setText(noAsc + Constants.m_tableFields[2] + "\u2193");
			}
			else if(direction == 1)
			{
				textView.setText(noAsc + Constants.m_tableFields[2] + "\u2191");
			}
			// A new adapter is set so the list shows the re-sorted rows.
			Collections.sort(recList, new StkComparator());
			stockList.setAdapter(new QuoteAdapter(this, recList, R.layout.stk_list_item, showFields, viewIds));
		}
	}
	
	public void onClick(View v) {
		// Flipped before setArrowDirection so that both the arrow and the new sort use the new
		// direction.
		direction = -1 * direction;
		setArrowDirection(v);
	}

	/**
	 * Orders rows by the value in field 2 multiplied by direction; pairs that cannot be compared
	 * this way go to noValueLast.
	 */
	protected class StkComparator implements Comparator
	{

		@SuppressWarnings("unchecked")
		public int compare(Object object0, Object object1) {
			try
			{
				Map<String, Object> map0 = (Map<String, Object>)object0;
				Map<String, Object> map1 = (Map<String, Object>)object1;
				Map<String, Object> value0 = (Map<String, Object>)map0.get(Constants.fieldNames[2]);
				Map<String, Object> value1 = (Map<String, Object>)map1.get(Constants.fieldNames[2]);
				ENOFloat ft0 = (ENOFloat)value0.get("value");
				ENOFloat ft1 = (ENOFloat)value1.get("value");
				// A row without a value map fails the cast and goes after every row with one.
				return direction * ENOFloat.compare(ft0, ft1);
			}
			catch (Exception e)
			{
				
			}
			// Reached only when the try threw.
			return noValueLast(object0, object1);
		}
		
	}
}
