/*
 * Draws an intraday line chart whose point values "p" are fractional changes from openPrice.
 * getScaledValue maps ±maxAbsValue onto half of maxHeight around the vertical centre, and
 * cordMoveTo/cordLineTo turn these chart coordinates into canvas pixels for mPath. The header
 * reports time, price, average and change at either the cursor or the last point. Axis labels come
 * in percent and price forms. Optional markers, keyed by point index, are drawn by drawInfoRadar;
 * a tap on or next to one opens a news window for the id stored under it.
 */
package com.lorvoza.android.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;

import com.talvirex.utils.TCRS;
import com.lorvoza.android.system.SystemHUB;
import com.lorvoza.android.utils.MathUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class LineView extends TimeDivsionChart {
    public float openPrice;
    public List<Integer> mesIndex;
    public Hashtable infoRadarData = null;
    public boolean isHasInfoRadar;
    public TCRS base;
    public LineView(Context context) {
        super(context);
    }
    
    /**
     * Chart coordinates have their origin at the left padding and the vertical centre, with y
     * pointing up. Rounding and then subtracting half a pixel centres one-pixel strokes on a
     * single pixel row.
     */
    public void cordMoveTo(float x, float y) {
        mPath.moveTo(MathUtils.rint(x + getLeftPadding()) - 0.5f, MathUtils.rint(-y + getUpPadding() + maxHeight / 2) - 0.5f);
    }

    public void cordLineTo(float x, float y) {
        mPath.lineTo(MathUtils.rint(x + getLeftPadding()) - 0.5f, MathUtils.rint(-y + getUpPadding() + maxHeight / 2) - 0.5f);
    }
    /**
     * Each line map supplies an Integer "color" and a "points" list of maps holding a Float "p";
     * point j is drawn at x = j * xScaleUnit, and lines without points are skipped.
     */
    public void drawContent(){
        mPath.reset();
        mPaint.setPathEffect(null);
        if (lines == null || lines.size() < 1) {
            return;
        }
        for (int i = 0; i < lines.size(); i++) {
            Map lineMap = lines.get(i);
            int lineColor = ((Integer) lineMap.get("color")).intValue();
            String lineTitle = (String) lineMap.get("name");
            List points = (List) lineMap.get("points");
            if (points == null || points.size() < 1) {
                continue;
            }
            mPaint.setColor(lineColor);
            float xp = 0;
            float yp = getScaledValue((Float) ((Map) points.get(0)).get("p"));
            cordMoveTo(xp, yp);
            for (int j = 1; j < points.size(); j++) {
                Map ppMap = (Map) points.get(j);
                Float pval = (Float) ppMap.get("p");
                xp = j * xScaleUnit;
                yp = getScaledValue(pval);
                cordLineTo(xp, yp);
            }
            draw(); 
        }
        if(infoRadarData!=null) drawInfoRadar(infoRadarData);
    }
    public void drawHeaderInfo(){
        String[] headerTxt = {"时:","价:","均:","涨:"};
        Paint paint = new Paint();
        Float price = 0f,percent = 0f;
        paint.setTextSize(15);
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
        // The header follows the cursor while it is shown and otherwise the last data point.
        int dataIndex = isDrawCursor?this.cursorScaledNum:pointsDataLength-1;
        headerTxt[0] += getTimeByIndex(dataIndex);
        mCanvas.drawText(headerTxt[0], 5, getUpPadding() - headerPadding, paint);
        float txtX = 5 + paint.measureText(headerTxt[0]) + 10;
        // Series 0 gives price and change, series 1 the average. Example: p = 0.0123 with
        // openPrice 10 gives price 10.123. If series 0 lacks the point, the change stays 0.
        Map dataMap = getPointData(0,dataIndex);
        if(dataMap!=null){
            percent = (Float)dataMap.get("p");
            price = getOriValByPercent(percent);
            headerTxt[1] += MathUtils.getFormatNum(price);
            paint.setColor(getTextColor(price,openPrice));
            mCanvas.drawText(headerTxt[1], txtX, getUpPadding() - headerPadding, paint);
            txtX += paint.measureText(headerTxt[1]) + 10;
        }
        dataMap = getPointData(1,dataIndex);
        if(dataMap!=null){
            price = getOriValByPercent((Float)dataMap.get("p"));
            headerTxt[2] += MathUtils.getFormatNum(price);
            paint.setColor(getTextColor(price,openPrice));
            mCanvas.drawText(headerTxt[2], txtX, getUpPadding() - headerPadding, paint);
            txtX += paint.measureText(headerTxt[2]) + 10;
        }
        headerTxt[3] += MathUtils.getFormatNum(percent.floatValue()*100)+"%";
        paint.setColor(getTextColor(percent,0));
        mCanvas.drawText(headerTxt[3], txtX, getUpPadding() - headerPadding, paint);
    } 
    public void drawCursor(){
        // The cursor is a horizontal line across the full width at series 0's value and a vertical
        // line over the full height at the cursor's x.
        float selectVal = ((Float) ((Map) ((List) lines.get(0).get("points")).get(getCursorScaleNum())).get("p")).floatValue();
        float currCursorX = getCursorScaleNum() * xScaleUnit ;    
        mPaint.setColor(Color.WHITE);
        cordMoveTo(0, getScaledValue(selectVal));
        cordLineTo(maxWidth, getScaledValue(selectVal));
        cordMoveTo(currCursorX, maxHeight / 2);
        cordLineTo(currCursorX , -1 * maxHeight / 2);
        draw();
    }
    
    /**
     * Gives rowNum+1 labels from +maxAbsValue down to -maxAbsValue. Example: maxAbsValue 0.02 and
     * rowNum 4 give 2.00%, 1.00%, 0.00%, -1.00%, -2.00%.
     */
    public String[] getPercentSacleValues(){   
        DecimalFormat df = new DecimalFormat("0.00");
        String[] ss=new String[1+rowNum];
        for(int i=0;i<1+rowNum;i++)
            {
               double currVal=(maxAbsValue*(1-(double)(2*i)/(double)rowNum))*100;     
               ss[i]=df.format(currVal)+"%";
            }
       return ss;
    }
    public void setOpenPrice(float preClose){
        openPrice=preClose;
    }
    /**
     * Turns a fractional change back into a price; a null change yields 0.
     */
    public float getOriValByPercent(Float percent){
        if(percent!=null) return (1+percent.floatValue())*openPrice;
        else return 0;
    }
    /**
     * Applies the same fractions as the percent labels to openPrice, so openPrice 10 gives 10.2,
     * 10.1, 10, 9.9 and 9.8 before formatting.
     */
    public String[] getPriceSacleValues(){
        String[] ss=new String[1+rowNum];
        for(int i=0;i<1+rowNum;i++)
         {
             double currVal=(maxAbsValue*(1-(double)(2*i)/(double)rowNum));     
             double currPrice=openPrice*(1+currVal);
             ss[i]= MathUtils.getFormatNum(currPrice);
           
         }
        return ss;
    }
    /**
     * Example: maxHeight 200, maxAbsValue 0.1 and val 0.05 give 50, which places the point 50
     * pixels above the centre line.
     */
    public float getScaledValue(float val){
        return val * maxHeight/(2*maxAbsValue);
    }
    public float getCordX(float x) {
        return x-getLeftPadding();
    }

    /**
     * Uses the same expression as the y mapping in cordMoveTo, so it converts in either direction.
     */
    public float getCordY(float y) {
        return -y+getUpPadding() + maxHeight / 2;
    }
    
    /**
     * data maps a point index, as a string, to a news id; base supplies the stock code, name,
     * market, type and date columns that goToInfoRadarWnd sends.
     */
    public void setInfoRadar(Hashtable data,TCRS base){
        isHasInfoRadar = true;
        infoRadarData = data;
        this.base = base;
    }
    
    /**
     * mesIndex is rebuilt on every draw from the keys, and a yellow "*" is placed half a unit left
     * of each point near the top. A non-numeric key throws, which ends the loop; markers already
     * drawn remain.
     */
    public void drawInfoRadar(Hashtable data){
        try{
            Enumeration iter = data.keys();
            mesIndex = new ArrayList();
            int index = 0;
            while(iter.hasMoreElements()){
                String key = (String)iter.nextElement();
                int x = Integer.parseInt(key);
                mesIndex.add(x);
                mPaint.setColor(Color.YELLOW);
                float currCordX = paddingLeft+xScaleUnit * x - xScaleUnit / 2;
                mCanvas.drawText("*", currCordX,15+paddingUp, mPaint);
                index++;
            }
        }catch(Exception e){
            
        }
    }
    
    /**
     * Has no effect until drawInfoRadar has filled mesIndex. The exact index is checked first,
     * then the left neighbour, then the right.
     */
    public void onActionDown(){
        if(isHasInfoRadar && mesIndex != null){
            // a tap next to a marked point also opens it
            if(mesIndex.contains(cursorScaledNum))
                goToInfoRadarWnd(cursorScaledNum);
            else if(mesIndex.contains(cursorScaledNum-1))
                goToInfoRadarWnd(cursorScaledNum-1);
            else if(mesIndex.contains(cursorScaledNum+1))
                goToInfoRadarWnd(cursorScaledNum+1);
        }
    }
    /**
     * A missing or empty id for the index does nothing; otherwise the news window opens with the
     * stock columns from base and this id.
     */
    public void goToInfoRadarWnd(int index){
        String id = (String)infoRadarData.get(String.valueOf(index));
        if(id!=null&&!id.equals(""))
            SystemHUB.switchToWnd("newscontent", -1, "信息雷达", "isform=1&stockcode="+base.toString(8)+"&stockname="+base.toString(9)+"&market="+base.getShortInt(6)+"&type="+base.getShortInt(7)+"&"+"tc_mfuncno=504&tc_sfuncno=11&lmdm="+"xxld"+"&id="+id+"&date="+base.toString(0), getContext());
    }
    
    

}
