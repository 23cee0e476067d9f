/*
 * Draws a lower indicator pane on top of what TechChartView already renders. Each series in the
 * inherited lines list is drawn as volume bars, a histogram or a polyline, a vertical cursor marks
 * the selected bar, and a header names the indicator. Series are Maps whose "points" list holds
 * Maps with a Float "p" value, and each point's x position is its index times candleWidth plus
 * xGap.
 */
package com.lorvoza.android.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.RectF;

import com.lorvoza.android.utils.MathUtils;

import java.util.List;
import java.util.Map;

public class ReferenceView extends TechChartView{

	public ReferenceView(Context context) {
		super(context);
	}

	public void drawContent(){
		super.drawContent();
		if(lines == null || lines.size() < 1){
			return;
		}
		for(int i = 0; i < lines.size(); i++){
			Map mm = lines.get(i);
			// The name check comes first, so a series named "v" is drawn as volume bars even if
			// its type is "h".
			if("v".equals(mm.get("name"))){
				drawVolumeChart(mm);
			}else if("h".equals(mm.get("type"))){
				drawHistogramChart(mm);
			}else{
				drawLineChart(mm);
			}
		}
	}

	public void drawCursor(){
		mPaint.setColor(Color.WHITE);
		mPaint.setStyle(Style.STROKE);
		// Centres the line on the cursor's bar: index 3 with xScaleUnit 10 and candleWidth 6 gives
		// x = 33.
		float cursorX = getCursorScaleNum() * xScaleUnit + candleWidth / 2;
		cordMoveTo(cursorX, 0);
		cordLineTo(cursorX, maxHeight);
		draw();
	}
	
	public void drawHeaderInfo() {
		Paint paint = new Paint();
		paint.setColor(Color.WHITE);
		if ("BOLL".equals(techType) || "SAR".equals(techType) || "".equals(techType)) {
			mCanvas.drawText("成交量", paddingLeft, getUpPadding() - headerPadding, paint);
		} else { 
			mCanvas.drawText(techType, paddingLeft, getUpPadding() - headerPadding, paint);
		}
	}

	
	public void drawHistogramChart(Map mm){
		mPaint.setStyle(Style.STROKE);
		List points = (List)mm.get("points");
		// Fraction of the min-to-max range where zero lies: minVal -2 and maxVal 6 give 0.25.
		// Every bar starts from this baseline, and points below it are green while the rest are
		// red.
		float zero = - minVal / (maxVal - minVal);		
		for(int i=0; i < points.size(); i++){
			Map m = (Map)points.get(i);
			float p = (Float)m.get("p");
			if(p < zero){
				mPaint.setColor(Color.GREEN);
			}else{
				mPaint.setColor(Color.RED);
			}
		    cordMoveTo(i * (candleWidth + xGap) + candleWidth/2, getScaledValue(zero));
		    cordLineTo(i * (candleWidth + xGap) + candleWidth/2, getScaledValue(p));
		    draw();
		}
	}
	
	public void drawLineChart(Map mm){
		mPaint.setStyle(Style.STROKE);
		List points = (List)mm.get("points");
		int color = (Integer)mm.get("color");
		mPaint.setColor(color);
		
		// Needs at least one point; the path starts at x 0 and a single draw() strokes all the
		// segments.
		Map m = (Map)points.get(0);
		float p = (Float)m.get("p");
		cordMoveTo(0f, getScaledValue(p));
		for(int i=1; i < points.size(); i++){
			m = (Map)points.get(i);
			p = (Float)m.get("p");
		    cordLineTo(i * (candleWidth + xGap), getScaledValue(p));
		}
		draw();
	}
	
	public void drawVolumeChart(Map mapp){
		List points = (List)mapp.get("points");
		for(int i=0; i < points.size(); i++){
			Map m = (Map)points.get(i); 
			float p = (Float)m.get("p");
			int color = (Integer)m.get("c");
			float py = getScaledValue(p);
			
			// Each bar spans from the scaled value down to y 1, with its edges rounded and shifted
			// by half a pixel, then moved right to slot i; green bars are filled and all others
			// are outlined.
			RectF r = new RectF(MathUtils.rint(getTranslatedX(0)) - 0.5f, MathUtils.rint(getTranslatedY(py)) - 0.5f,
					MathUtils.rint(getTranslatedX(candleWidth)) - 0.5f, MathUtils.rint(getTranslatedY(1)) - 0.5f);
			r.offset(MathUtils.rint(i * (candleWidth + xGap)), 0);
			mPaint.setColor(color);
			if(color == Color.GREEN){
				mPaint.setStyle(Style.FILL);
			}else{
				mPaint.setStyle(Style.STROKE);
			}
			mCanvas.drawRect(r, mPaint);
		}
	}
}
