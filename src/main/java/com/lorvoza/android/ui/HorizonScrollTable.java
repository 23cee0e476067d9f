/*
 * Shows quote rows in a ListView whose first column stays fixed while the other three scroll
 * sideways one column at a time. Left and right D-pad keys and horizontal swipes change leftCol.
 * moveCol then clamps it in setShownFields, relabels the header TextViews with arrow hints, and
 * rebuilds the QuoteAdapter over recList with the new field ids, restoring the first visible row.
 * fieldids and bannerFields are indexed without checks, so both must be filled in matching order
 * before fillContent or any column move runs.
 */
package com.lorvoza.android.ui;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ListView;
import android.widget.TextView;

import com.talvirex.utils.TCRS;
import com.lorvoza.android.R;
import com.lorvoza.android.utils.QuoteAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Description : 横向滚动列表界面
 */
public class HorizonScrollTable extends BasicActivity implements
		OnScrollListener, OnItemClickListener, OnKeyListener,
		OnItemSelectedListener, OnTouchListener {

	/* 总列表 */
	public ListView contentListView;

	// 需要显示的字段
	public String[] fieldids;
	// 表头不同列显示的字段名
	public String[] bannerFields;
	// 底部一屏幕显示的字段id集(第一个固定字段代码之后的字段)
	public String[] showFields = new String[4];
	// 表头不同列显示的控件
	public TextView field0, field1, field2, field3;
	// 列表项中各列的控件
	public int[] viewIds = { R.id.item_field0, R.id.item_field1, R.id.item_field2,
			R.id.item_field3 };

	/* 已选中的代码 */
	public String selectedStckCode;

	// 请求返回的报文
	public TCRS m_rs;

	/* 请求返回条数 */
	public int m_nRows;
	/* 数据列表 */
	public List<Map<String, Object>> recList = new ArrayList<Map<String, Object>>();

	public Vector m_vPostion; // 请求发送条目位置

	/**
	 * Offset of the first scrolling column; setShownFields keeps it between 0 and
	 * bannerFields.length - 4.
	 */
	public int leftCol = 0; // 左边第一列

	public int lastFirstVisiblePosition; // 上一次第一条可见的条目

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState,R.layout.activity_h_s_table);

		/* 设置进度条 */
		setMainProgressBar();
		contentListView = (ListView) findViewById(R.id.horizon_scroll_table);
		contentListView.setOnItemClickListener(this);
		contentListView.setOnItemSelectedListener(this);
		contentListView.setOnTouchListener(this);
		contentListView.setOnKeyListener(this);
		contentListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		field0 = (TextView) findViewById(R.id.field_0);
		field1 = (TextView) findViewById(R.id.field_1);
		field2 = (TextView) findViewById(R.id.field_2);
		field3 = (TextView) findViewById(R.id.field_3);
		/* 请求发送条目位置 */
		m_vPostion = new Vector();
		m_vPostion.addElement(""); // 清理，正常从1开始

	}

	/* 滚动状态改变 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
		case OnScrollListener.SCROLL_STATE_IDLE:
			// Refreshing is allowed only while the list is at rest, and paused during touch
			// scrolls and flings.
			m_isRefresh = true;
			break;
		case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
		case OnScrollListener.SCROLL_STATE_FLING:
			m_isRefresh = false;
			break;
		default:
			break;
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

	}

	/* 处理按键 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Saved before any column move because moveCol replaces the adapter, which would otherwise
		// send the list back to its top.
		lastFirstVisiblePosition = contentListView
				.getFirstVisiblePosition();
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			/* 右侧滚动 */
			moveColRight();
			return true;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			/* 左侧滚动 */
			moveColLeft();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	// 向左移动
	public void moveColLeft() {
		leftCol--;
		moveCol();
	}

	// 向右移动
	public void moveColRight() {
		leftCol++;
		moveCol();
	}

	@Override
	public void fillContent() {
		setBannerShowFields();
		setShownFields();
		QuoteAdapter adapter = new QuoteAdapter(this, recList,
				R.layout.quote_list_item, showFields, viewIds);
		contentListView.setAdapter(adapter);
		hideMainProgressBar();
	}

	// 横向移动屏幕
	public void moveCol() {
		// 标题栏移动
		setShownFields();
		// Runs after setShownFields so that leftCol is already clamped when it indexes
		// bannerFields.
		setBannerShowFields();
		// 列表内容移动
		QuoteAdapter adapter = new QuoteAdapter(this, recList,
				R.layout.quote_list_item, showFields, viewIds);
		contentListView.setAdapter(adapter);

		// Puts back the row position that was saved before the adapter was replaced.
		contentListView.setSelection(lastFirstVisiblePosition);
	}

	public void setBannerShowFields() {
		// -- 表头不同列显示的字段名 --
		field0.setText(bannerFields[0]);
		// A "<" marks hidden columns to the left, and a ">" on the last header marks more to the
		// right; with 7 banner fields and leftCol 3, the last header shows no ">".
		if (leftCol > 0) {
			field1.setText("<" + bannerFields[1 + leftCol]);
		} else {
			field1.setText(bannerFields[1 + leftCol]);
		}
		field2.setText(bannerFields[2 + leftCol]);

		if (leftCol < bannerFields.length - 4) {
			field3.setText(bannerFields[3 + leftCol] + ">");
		} else {
			field3.setText(bannerFields[3 + leftCol]);
		}
	}

	public void setShownFields() {
		showFields[0] = fieldids[0];
		// -- 底部一屏幕显示的字段id集(第一个固定字段代码之后的字段) --
		// 判断是否在左右的边界
		if (leftCol < 0) {
			leftCol = 0;
		}
		// Example: 7 banner fields and 4 slots cap leftCol at 3, so slots 1 to 3 take fieldids 4,
		// 5 and 6 while slot 0 keeps fieldids 0.
		if (leftCol > bannerFields.length - showFields.length) {
			leftCol = bannerFields.length - showFields.length;
		}
		for (int i = 1; i < showFields.length; i++) {
			showFields[i] = fieldids[i + leftCol];
		}
	}

	public boolean ifNoMoreRS() {
		return true;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			startX = x;
			startY = y;
			break;
		case MotionEvent.ACTION_MOVE:
			curX = x;
			curY = y;
			break;
		case MotionEvent.ACTION_UP:
			endX = x;
			endY = y;
			// A swipe counts only if it moves more than 20 px sideways and less than 200 px up or
			// down; a leftward swipe reveals columns further right. Every other touch goes to the
			// list's own handling.
			if (Math.abs(endX - startX) > 20 && Math.abs(endY - startY) < 200) {
				if (endX - startX < 0) {
					// 向右
					moveColRight();
				} else {
					// 向左
					moveColLeft();
				}
				return true;
			}
			break;
		}
		return v.onTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// With no rows there is nothing to scroll, so the activity ignores the event.
		if (recList.size() < 1)
			return false;

		float x = event.getX();
		float y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			startX = x;
			startY = y;
			break;
		case MotionEvent.ACTION_MOVE:
			curX = x;
			curY = y;
			break;
		case MotionEvent.ACTION_UP:
			endX = x;
			endY = y;
			// Same swipe test as onTouch, applied to touches that reach the activity rather than
			// the list.
			if (Math.abs(endX - startX) > 20 && Math.abs(endY - startY) < 200) {
				if (endX - startX < 0) {
					// 向右
					moveColRight();
				} else {
					// 向左
					moveColLeft();
				}
				return true;
			}
			break;
		}

		return super.onTouchEvent(event);
	}

}
