/*
 * Draws a stock candlestick chart on top of the base chart view. drawContent walks every map in
 * lines and, by its "name", draws candles, SAR diamonds or a polyline; drawCursor and
 * drawHeaderInfo add a crosshair and the indicator values at the cursor. Every series is placed at
 * a horizontal step of candleWidth + xGap per point, so candles, lines and SAR marks line up. All
 * drawing shares mPaint and mCanvas, so each method sets its own paint style and color before
 * drawing.
 */
package com.lorvoza.android.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.lorvoza.android.utils.MathUtils;

import java.util.List;
import java.util.Map;

public class CandleStickView extends TechChartView {
	// 定义常量
	public static final String MA5 = "ma5", MA10 = "ma10", MA30 = "ma30",
			SAR = "sar", BOLL0 = "b0", BOLL1 = "b1", BOLL2 = "b2",
			SAR_CLOSE = "sc", CANDLE = "candle", CANDLE_TOP = "t",
			CANDLE_LOW = "l", CANDLE_OPEN = "o", CANDLE_CLOSE = "C";
	// 头部信息中各条线数值的颜色
	public static final Integer[] refColors = { Color.WHITE, Color.YELLOW,
			Color.rgb(255, 0, 255) };

	// 构造方法
	public CandleStickView(Context context) {
		super(context);
	}

	// 绘制蜡烛图
	public void drawCandleChart(Map lineData) {
		// 获取蜡烛图的数据信息
		List points = (List) lineData.get("points");
		// 遍历每一个数据点，逐个绘制蜡烛
		int i = 0;
		while (i < points.size()) {
			// 获取每一个数据点的详细信息
			Map point = (Map) points.get(i);
			// The list index doubles as the horizontal slot number of the candle.
			drawCandleStick(point, i); // 绘制一根蜡烛
			i++; // 下一个点
		}
	}

	// 绘制一根蜡烛
	public void drawCandleStick(Map point, int pointNo) {
		// 获取4个价格信息，并计算缩放
		Float top = (Float) point.get(CANDLE_TOP);
		Float low = (Float) point.get(CANDLE_LOW);
		Float open = (Float) point.get(CANDLE_OPEN);
		Float close = (Float) point.get(CANDLE_CLOSE);
		top = getScaledValue(top);
		low = getScaledValue(low);
		open = getScaledValue(open);
		close = getScaledValue(close);
		// 设置画笔基本属性
		int color = Color.RED;
		mPaint.setStyle(Paint.Style.STROKE); // 画笔初始风格为空心矩形
		// 根据开盘和收盘比较设置画笔参数
		if (open > close) { // 阴线
			color = Color.GREEN;
			mPaint.setStyle(Paint.Style.FILL); // 阴线画笔为实心矩形
		} else if (open.floatValue() == close.floatValue()) {
			color = Color.WHITE;
		}
		mPaint.setColor(color); // 设置画笔颜色

		// 绘制蜡烛实体
		float candleTop = 0f;
		float candleBottom = 0f;
		// The body always runs from the larger of open and close down to the smaller, so
		// getCandleBody gets its top first whatever the direction.
		if (open >= close) {
			candleTop = open;
			candleBottom = close;
		} else if (open < close) {
			candleTop = close;
			candleBottom = open;
		}
		RectF rect = getCandleBody(candleTop, candleBottom);
		// The body is built at slot zero and then shifted by the rounded slot offset; candleWidth
		// 6, xGap 2 and pointNo 3 give an offset of 24.
		rect.offset((float) MathUtils.rint((candleWidth + xGap) * pointNo), 0f);
		mCanvas.drawRect(rect, mPaint);

		// 绘制蜡烛线
		mPaint.setStyle(Paint.Style.STROKE); // 画实体线条
		// 绘制上侧线段
		cordMoveTo((candleWidth + xGap) * pointNo + candleWidth / 2f, top);
		cordLineTo((candleWidth + xGap) * pointNo + candleWidth / 2f,
				candleTop);
		draw();
		// 绘制下侧线段
		cordMoveTo((candleWidth + xGap) * pointNo + candleWidth / 2f,
				candleBottom);
		cordLineTo((candleWidth + xGap) * pointNo + candleWidth / 2f, low);
		draw();
	}

	@Override
	public void drawContent() {
		super.drawContent(); // 按照父类方法绘制基本背景
		if (lines == null || lines.size() < 1) // 如果没有数据
			return; // 则直接返回
		int i = 0; // 循环变量，准备遍历
		while (i < lines.size()) { // 遍历每一条线
			Map line = lines.get(i); // 获得一条线的数据
			String name = (String) line.get("name"); // 获得线条名称
			// Every other name is drawn as a polyline in the color stored under the line's "color"
			// key.
			if (CANDLE.equals(name)) // 如果是蜡烛图
				drawCandleChart(line); // 则调用蜡烛图方法绘制
			else if (SAR.equals(name)) // 如果是SAR指示
				drawSARChart(line);
			else
				drawLine(line); // 否则调用线条绘制方法
			i++; // 处理下一条线
		}
	}

	// 绘制十字光标
	@Override
	public void drawCursor() {
		// 获取最新光标点（指针）的数据
		int cursorNo = getCursorScaleNum(); // 获得光标点
		// lines must hold the candle series at index 0, and cursorNo must be a valid index into
		// its points.
		Map line = lines.get(0); // 获得第一条蜡烛线
		// 获得数据点信息，横线画收盘价
		List points = (List) line.get("points"); // 获得蜡烛线的数据点
		Map point = (Map) points.get(cursorNo); // 获得当前光标点对应的数据
		float cursorValue = ((Float) point.get(CANDLE_CLOSE)).floatValue();
		// 计算绘制的位置
		float x = xScaleUnit * cursorNo; // 获得数据点在图形上的坐标
		// 绘制横线
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setColor(Color.WHITE); // 光标画笔为白色
		// The horizontal line marks the cursor point's close across the full width, the vertical
		// one spans the full height through the candle centre; a single draw call renders both.
		cordMoveTo(0, getScaledValue(cursorValue));
		cordLineTo(maxWidth, getScaledValue(cursorValue));
		// 绘制纵线
		cordMoveTo(x + candleWidth / 2f, maxHeight);
		cordLineTo(x + candleWidth / 2f, 0);
		draw();
	}

	// 绘制头部信息
	@Override
	public void drawHeaderInfo() {
		Paint paint = new Paint();
		float x = 0f;
		// 根据技术特征进行绘制
		if ("BOLL".equals(ReferenceView.techType)) { // 如果是BOLL特征
			String[] headNames = { "BOOL:", "UPPER:", "LOWER:" };
			String tmpValue;
			for (int i = 0; i < 3; i++) {
				// 获得点数据
				Map point = getPointData(3 - i, cursorScaledNum);
				if (point == null)
					continue;
				// 获取名称
				String headName = headNames[i];
				// 绘制名称
				paint.setColor(Color.WHITE); // 字体为白色
				mCanvas.drawText(headName, x, getUpPadding() - headerPadding,
						paint);
				x += paint.measureText(headName); // 更新位置
				// 绘制该线当前位置的值
				tmpValue = MathUtils.getFormatNum(getOriValByPercent((Float) point
						.get("p")));
				paint.setColor(refColors[i]); // 设置线颜色
				mCanvas.drawText(tmpValue, x, getUpPadding()
						- headerPadding, paint);
				x += paint.measureText(tmpValue) + 10f; // 更新位置，留出空白
			}
		} else if ("SAR".equals(ReferenceView.techType)) { // 如果是SAR特征
			// 获得点数据
			Map point = getPointData(1, cursorScaledNum);
			// 获取名称
			String headName = "SAR:";
			// 绘制名称
			paint.setColor(Color.WHITE); // 字体为白色
			mCanvas.drawText(headName, x, getUpPadding() - headerPadding, paint);
			x += paint.measureText(headName); // 更新位置
			// 绘制SAR当前位置的值
			String tmpValue = MathUtils.getFormatNum(getOriValByPercent((Float) point
					.get("p")));
			mCanvas.drawText(tmpValue, x, getUpPadding() - headerPadding, paint);
		} else { // 其他特征均按照MA特征处理
			String[] headNames = { "MA5:", "MA10:", "MA30:" };
			String tmpValue;
			for (int i = 0; i < 3; i++) {
				// 获得点数据
				Map point = getPointData(3 - i, cursorScaledNum);
				if (point == null)
					continue;
				// 获取名称
				String headName = headNames[i];
				// 绘制名称
				paint.setColor(Color.WHITE); // 字体为白色
				mCanvas.drawText(headName, x, getUpPadding() - headerPadding,
						paint);
				x += paint.measureText(headName); // 更新位置
				// 绘制MA线当前位置的值
				tmpValue = MathUtils.getFormatNum(getOriValByPercent((Float) point
						.get("p")));
				paint.setColor(refColors[i]); // 设置ma线颜色
				mCanvas.drawText(tmpValue, x, getUpPadding()
						- headerPadding, paint);
				x += paint.measureText(tmpValue) + 10f; // 更新位置，留出空白
			}
		}
	}

	/**
	 * Draws one indicator line; leading points whose converted value is not above zero are
	 * skipped, so the polyline starts at the first point above zero. Each vertex sits at the left
	 * edge of its slot, not at its centre.
	 */
	public void drawLine(Map lineData) {
		mPaint.setStyle(Paint.Style.STROKE);
		// 获得线的数据信息
		List points = (List) lineData.get("points");
		// 循环处理每一个点，初始化起始点
		Map startPoint = null;
		float val = 0;
		int startX = 0;
		for (int i = 0; i < points.size(); i++) { // 遍历所有数据点
			startPoint = (Map) points.get(i); // 获得数据点
			// 跳过前面的空值，找到第一个有值的点
			val = ((Float) startPoint.get("p"))
					.floatValue();
			if (getOriValByPercent(val) > 0) { // line数据均为百分比
				startX = i; // 第一个点的序号
				break;
			}
		}
		cordMoveTo(startX * (candleWidth + xGap), getScaledValue(val)); // 设置起始点，y需要计算缩放的值
		mPaint.setColor(((Integer) lineData.get("color"))
				.intValue()); // 设置画笔颜色
		int i = startX; // 准备遍历访问所有数据点
		while (i < points.size()) { // 遍历所有数据点
			Map point = (Map) points.get(i); // 获得数据点
			val = ((Float) point.get("p"))
					.floatValue(); // 获得当前点数据
			cordLineTo(i * (candleWidth + xGap), getScaledValue(val)); // 到当前点数据划线，y需要计算缩放的值
			i++; // 指向数据下一个数据点
		}
		draw(); // 画线
	}

	/**
	 * Draws each SAR point as a filled diamond candleWidth wide and tall, from the slot's left
	 * edge through its top, right and bottom corners back to the start, each in its own "color".
	 */
	public void drawSARChart(Map lineData) {
		List points = (List) lineData.get("points");
		// 遍历所有数据点
		int i = 0;
		while (i < points.size()) {
			Map point = (Map) points.get(i); // 获得数据点
			float val = ((Float) point.get("p"))
					.floatValue(); // 获得当前点数据
			int color = ((Integer) point.get("color")).intValue();
			// 设置画笔基本属性
			mPaint.setStyle(Paint.Style.FILL);
			mPaint.setColor(color);
			// 绘制每个SAR点
			cordMoveTo(i * (candleWidth + xGap), getScaledValue(val));
			cordLineTo(i * (candleWidth + xGap) + candleWidth / 2f,
					getScaledValue(val) - candleWidth / 2f);
			cordLineTo(i * (candleWidth + xGap) + candleWidth,
					getScaledValue(val));
			cordLineTo(i * (candleWidth + xGap) + candleWidth / 2f,
					getScaledValue(val) + candleWidth / 2f);
			cordLineTo(i * (candleWidth + xGap), getScaledValue(val));
			draw();
			i = i + 1;
		}

	}

	/**
	 * Builds the slot-zero body in screen coordinates, rounding each edge to a whole pixel and
	 * shifting it by half a pixel. The top subtracts the half before rounding and the bottom
	 * after, so a y of 40.3 gives a top of 40.0 and a bottom of 39.5.
	 */
	public RectF getCandleBody(Float _top, Float _low) {
		float left = getTranslatedX(0);
		left = (float) MathUtils.rint(left);
		left = left - 0.5f;
		float right = getTranslatedX(candleWidth);
		right = (float) MathUtils.rint(right);
		right = right - 0.5f;
		float top = getTranslatedY(_top) - 0.5f;
		top = (float) MathUtils.rint(top);
		float bottom = getTranslatedY(_low);
		bottom = MathUtils.rint(bottom);
		bottom = bottom - 0.5f;
		return new RectF(left, top, right, bottom);
	}

	/**
	 * Maps a fraction back to a price: 0 gives minVal and 1 gives maxVal.
	 */
	public float getOriValByPercent(Float f) {
		return this.minVal + (this.maxVal - this.minVal) * f.floatValue();
	}
}
