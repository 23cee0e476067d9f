/*
 * Lists holdings that can be terminated early, and turns a clicked row into a termination order.
 * The click moves the shared record set m_rs to that row, looks up the holder id for its market in
 * the login records, and sends the row's columns to JTLConfirm with type 2. A result of 1 from
 * JTLConfirm closes this screen. btn0 does nothing here.
 */
package com.lorvoza.android.ui;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.talvirex.utils.TCRS;
import com.lorvoza.android.system.SystemHUB;

import java.util.Map;

public class JTLTerminate extends CommonTradeQuery {
    public String code;
    
    public void onItemSelected(AdapterView<?> arg0, View arg1,int arg2, long arg3) {
        code = getSelectedRowCode((int)arg3);
    }
    public void btn0OnClick(){
    }
    public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
        code = getSelectedRowCode((int)arg3);
        // The list position is used as the row index in m_rs; with no record set, or a position
        // past its end, the click only records the code.
        if(m_rs!=null){
            m_rs.moveTo((int)arg3);
            if(!m_rs.IsEof()){
                String gddm = getGddm(m_rs.getString("market"));
                String info = SystemHUB.getTradeReq(58);
                // The name is read with getUniString while the other columns use getString; the
                // order quantity is the row's matchqty.
                info += "&stkcode="+m_rs.getString("stkcode")+"&stkname="+m_rs.getUniString("stkname")+"&market="+m_rs.getString("market")+
                        "&secuid="+gddm+"&orderqty="+m_rs.getString("matchqty")+"&matchdate="+m_rs.getString("matchdate")+
                        "&matchcode="+m_rs.getString("matchcode");
                Intent intent = new Intent();
                intent.putExtra("r", info);
                intent.putExtra("w", "交易确定");
                intent.putExtra("t", 2);
                intent.setClass(this, JTLConfirm.class);
                startActivityForResult(intent, REDIRECT);
            }
        }
    }
    public String getSelectedRowCode(int row) {
        Map rows = recList.get(row);
        if (rows != null) {
            Map row1 = (Map)rows.get(fieldids[1]);
            if (row1 != null) {
                return (String)row1.get("value");
            }
        }
        return null;
    }
    
    /**
     * Same lookup as JTLBuy.getGddm: the secuid of the first login row with this market, or "",
     * with the shared cursor rewound afterwards.
     */
    public String getGddm(String market){
        String gddm = "";
        TCRS rs = SystemHUB.getTradeLoginRes();
        while(!rs.IsEof()){
            if(rs.toString("market").equals(market)){
                gddm = rs.toString("secuid");
                break;
            }
            rs.moveNext();
        }
        rs.moveFirst();
        return gddm;
    }
    
    public void redirect(int requestCode,int resultCode,Intent intent){
        if(resultCode==1) finish();
    }
}
