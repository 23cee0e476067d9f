/*
 * Shows index quotes in one of two frames, chosen by the column id in nUID. In the ZG frame it
 * asks for a fixed field list, turns refresh on, and leaves filling and row taps to StockList. In
 * the SJ frame it sends the plain URL with refresh off. It then builds the column headers from the
 * reply's field descriptions and turns each record into a row map keyed by Constants.fieldNames,
 * colouring some cells by sign. Any other frame id builds an empty request string.
 */
package com.lorvoza.android.ui;

import android.graphics.Color;
import android.os.Bundle;

import com.talvirex.utils.TCRS;
import com.lorvoza.android.utils.Constants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * <p>
 * Title: 内外盘指数
 * </p>
 */
public class GlobalIndex extends StockList {
    public final static int ZG = 1;
    public final static int SJ = 2;
    /**
     * Copied from nUID after super.onCreate; ZG and SJ are the only values with their own request
     * branches.
     */
    public int m_nFrameType;

    public Vector m_stkCodeVt;
    /**数据头*/
    public String[] tabFields;
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_nFrameType = nUID;
    }

    /**
     * <p>
     * Description:生成请求码
     * </p>
     */
    public Object buildRequestData() {
        String strRequest = "";
        if (m_nFrameType == ZG) {
            m_isRefresh = true;
            // Only this branch names the fields to return, which is why the other frame has to
            // read its headers from the reply.
            strRequest = m_strReqUrl + "&" + "field=3|4|11|13|14|15|16|17|18|21|50|70|1|20|6";
        } else if (m_nFrameType == SJ) {
            m_isRefresh = false;
            strRequest = m_strReqUrl;
        }
        return strRequest;
    }

    /** The headers first: the world frame takes them from the reply. */
    @Override
    public void fillContent() {
        setBannerShowFields();
        super.fillContent();
    }

    /*
     * 填充数据
     */
    public void fillData(TCRS stockList) {
        // Every frame other than ZG, including an unknown id, takes the foreign path.
        if (m_nFrameType == ZG) {
            super.fillData(stockList);
            return;
        }
        fillDataForeign(stockList);
    }

    /**
     * 填充外盘数据
     */
    public void fillDataForeign(TCRS stockList) {
        m_isRefresh = false;
        // 获取字段表头
        int fields = stockList.getFields();
        int m = 0;
        // One header slot per reply field: 11 fields give tabFields[0] to tabFields[10].
        tabFields = new String[fields];
        for (m = 0; m < stockList.getFields(); m++) {
            tabFields[m] = stockList.getFieldDesc(m);
        }
        this.setBannerFields(tabFields);
        Map<String, Object> _tempMap = null;
        // recList is rebuilt from scratch on every fill, as a new list: the shown adapter keeps the
        // old one until fillContent runs on the UI thread.
        recList = new ArrayList<Map<String, Object>>();
        // Each record is read by moving the cursor to its row, so the cursor ends on the last
        // record.
        for (int nRow = 0; nRow < stockList.getRecords(); nRow++) {
            stockList.moveTo(nRow);
            Map<String, Object> mapRec = new HashMap<String, Object>();
            for (int nCol = 0; nCol < fields; nCol++) {
                int trend = 0;
                // One colour comes from the sign of field 3 and is applied to fields 1 to 3.
                // "-0.52" gives green; "0.52" or any other text gives red.
                if (stockList.toString(3).startsWith("-")) {
                    trend = Color.GREEN;
                } else {
                    trend = Color.RED;
                }
                Integer color = trend;
                // Cells are read by fixed indexes 0 to 10, whatever the number of headers built
                // above.
                mapRec.put(Constants.fieldNames[0], stockList.toString(0));
                // Empty cells become the string "--" instead of a map, so readers of these keys
                // get either a String or a value/color map.
                if ("".equals(stockList.toString(1))) { // 若数据不合法
                    mapRec.put(Constants.fieldNames[1], "--");
                } else {
                    _tempMap = new HashMap<String, Object>();
                    _tempMap.put("value", stockList.toString(1));
                    _tempMap.put("color", color);
                    mapRec.put(Constants.fieldNames[1], _tempMap);// 从服务器返回的第二个字段
                }
                if ("".equals(stockList.toString(2))) { // 若数据不合法
                    mapRec.put(Constants.fieldNames[2], "--");
                } else {
                    _tempMap = new HashMap<String, Object>();
                    _tempMap.put("value", stockList.toString(2));
                    _tempMap.put("color", color);
                    mapRec.put(Constants.fieldNames[2], _tempMap);// 从服务器返回的第三个字段
                }
                if ("".equals(stockList.toString(3))) { // 若数据不合法
                    mapRec.put(Constants.fieldNames[3], "--");
                } else {
                    _tempMap = new HashMap<String, Object>();
                    _tempMap.put("value", stockList.toString(3));
                    _tempMap.put("color", color);
                    mapRec.put(Constants.fieldNames[3], _tempMap);// 从服务器返回的第四个字段
                }
                if ("".equals(stockList.toString(4))) { // 若数据不合法
                    mapRec.put(Constants.fieldNames[4], "--");
                } else {
                    // Fields 4 to 6 are stored as plain strings, with no colour.
                    mapRec.put(Constants.fieldNames[4], stockList.toString(4));// 从服务器返回的第五个字段
                }
                if ("".equals(stockList.toString(5))) { // 若数据不合法
                    mapRec.put(Constants.fieldNames[5], "--");
                } else {
                    mapRec.put(Constants.fieldNames[5], stockList.toString(5));// 从服务器返回的第六个字段
                }
                if ("".equals(stockList.toString(6))) { // 若数据不合法
                    mapRec.put(Constants.fieldNames[6], "--");
                } else {
                    mapRec.put(Constants.fieldNames[6], stockList.toString(6));// 从服务器返回的第七个字段
                }
                if ("".equals(stockList.toString(7))) { // 若数据不合法
                    mapRec.put(Constants.fieldNames[7], "--");
                } else {
                    _tempMap = new HashMap<String, Object>();
                    _tempMap.put("value", stockList.toString(7));
                    // Fields 7 to 9 are coloured by their own sign rather than by field 3: "-3"
                    // gives green and "3" gives red.
                    _tempMap.put("color", stockList.toString(7).startsWith("-") ? Color.GREEN : Color.RED);
                    mapRec.put(Constants.fieldNames[7], _tempMap);// 从服务器返回的第八个字段
                }
                if ("".equals(stockList.toString(8))) { // 若数据不合法
                    mapRec.put(Constants.fieldNames[8], "--");
                } else {
                    _tempMap = new HashMap<String, Object>();
                    _tempMap.put("value", stockList.toString(8));
                    _tempMap.put("color", stockList.toString(8).startsWith("-") ? Color.GREEN : Color.RED);
                    mapRec.put(Constants.fieldNames[8], _tempMap);// 从服务器返回的第九个字段
                }
                if ("".equals(stockList.toString(9))) { // 若数据不合法
                    mapRec.put(Constants.fieldNames[9], "--");
                } else {
                    _tempMap = new HashMap<String, Object>();
                    _tempMap.put("value", stockList.toString(9));
                    _tempMap.put("color", stockList.toString(9).startsWith("-") ? Color.GREEN : Color.RED);
                    mapRec.put(Constants.fieldNames[9], _tempMap);// 从服务器返回的第十个字段
                }
                // Field 10 is stored as it is, with no "--" substitution for an empty value.
                mapRec.put(Constants.fieldNames[10], stockList.toString(10));
            }
            // Rows keep the reply's record order.
            recList.add(mapRec);
        }
        return;
    }

    /**
     * <p>
     * Description:这是一个事件驱动函数,点击列表框中的每一行列表项时触发事件
     * </p>
     */
    public void onStockListItemClick(int nIndex) {
        // Taps in any frame other than ZG are ignored, so no detail page opens for them.
        if (m_nFrameType == ZG) {
            super.onStockListItemClick(nIndex);
        }
    }
}
