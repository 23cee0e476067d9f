/*
 * Runs the buy form for a product identified by a 6-character code, which the user types or which
 * arrives as the "code" parameter of m_strReqUrl. A complete code triggers makeRequest, whose
 * query string comes from buildRequestData. parseRequestData stores the reply's name, rates, term,
 * market and available funds in fields, then posts FILL_CONTENT to basicHandler; fillContent
 * copies those fields into the views. marketId is the gate between these steps: every edit of the
 * code clears it, only a successful query sets it, and btn0OnClick refuses to order while it is
 * null. A valid order opens JTLConfirm for a result, and redirect closes this form when that
 * result is 1.
 */
package com.lorvoza.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.talvirex.utils.ENOUtils;
import com.talvirex.utils.TCRS;
import com.lorvoza.android.param.DialogParam;
import com.lorvoza.android.system.SystemHUB;

public class JTLBuy extends BasicActivity {
    public EditText stockCode;
    public EditText stockName;
    public EditText commission;
    public EditText availableSaving;
    public EditText yield;
    public EditText endYield;
    public EditText term;
    public String stkName;
    public String yieldVal; 
    public String endYieldVal;
    public String termVal;
    public String avialableSavingVal;
    
    public String marketId;
    public String m_secuid;
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.buy);
        needRefreshOnStartFlg=false;
        m_isEncryptData = true;
        stockCode = (EditText)findViewById(R.id.buy_stock_code);
        stockName = (EditText)findViewById(R.id.buy_stock_name);
        commission = (EditText)findViewById(R.id.buy_commissions);
        availableSaving = (EditText)findViewById(R.id.buy_available_saving);
        yield = (EditText)findViewById(R.id.buy_yield);
        endYield = (EditText)findViewById(R.id.buy_end_yield);
        term = (EditText)findViewById(R.id.buy_term);
        stockCode.addTextChangedListener(new TextWatcher(){
            public void afterTextChanged(Editable s) {
            }
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
                
            }
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                // a changed code drops the product looked up before; a complete 6-digit code
                // triggers the product query
                marketId = null;
                if(s.length()==6){
                    makeRequest();
                }
            }
        });
        // When the URL carries a code, the form is pre-filled and queried at once, and focus moves
        // to the quantity field. setText also fires the watcher above, which clears marketId and,
        // for a 6-character code, calls makeRequest as well.
        if(m_strReqUrl!=null){
            String stockCodeVal = ENOUtils.getURLParam(m_strReqUrl, "code");
            if(stockCodeVal!=null&&stockCodeVal.length()>0){
                stockCode.setText(stockCodeVal);
                commission.requestFocus();
                makeRequest();
            }
        }
    }
    
    @Override
    public void redirect(int requestCode,int resultCode,Intent intent){
        // Result code 1 from JTLConfirm closes this form too; any other result keeps it open for
        // another order.
        if(resultCode==1) finish(); 
    }
    
    public void btn0OnClick(){
        // Rules: the code must be exactly 6 characters and found by the product query, and the
        // quantity must be non-empty and pass SystemHUB.CheckPrice.
        if(marketId==null||stockCode.getText().length()!=6||commission.getText().length()==0||!SystemHUB.CheckPrice(commission.getText().toString())){
            showMessage("委托数据错误！");
            return;
        }
        // The order is the base trade request plus market, holder id, code, name and quantity,
        // e.g. "...&market=1&secuid=A1&stkcode=123456&stkname=X&orderqty=100".
        String info = SystemHUB.getTradeReq(56);
        info += "&market="+marketId+"&secuid="+m_secuid+"&stkcode="+stockCode.getText()+
                "&stkname="+stockName.getText()+"&orderqty="+commission.getText();
        // JTLConfirm gets the request under "r", its caption under "w" and type 1 under "t"
        // (JTLTerminate sends 2); its answer comes back through redirect.
        Intent intent = new Intent();
        intent.putExtra("r", info);
        intent.putExtra("w", "交易确定");
        intent.putExtra("t", 1);
        intent.setClass(this, JTLConfirm.class);
        startActivityForResult(intent, REDIRECT);
    }
    @Override
    public Object buildRequestData() {     
        // The login record set is shared and its cursor may be left at the end, so it is rewound
        // before fundid is read from the current row.
        TCRS rs = SystemHUB.getTradeLoginRes();
        if(rs.IsEof()) rs.moveFirst();
        String fundid="&fundid="+rs.toString("fundid");
            
        return "tc_mfuncno=100&tc_sfuncno=27&"+SystemHUB.m_tradeInfo+"&stkcode="+stockCode.getText()+fundid;
    }
    
    @Override
    public void parseRequestData(byte[] data, boolean isFail) {
        super.parseRequestData(data, isFail);
        DialogParam dialogParam = null;
        // On a transport failure the common service's error text is shown and parsing stops;
        // marketId stays null, so buying remains blocked.
        if (isFail) {
            dialogParam = new DialogParam();
            dialogParam.clear();
            dialogParam.setActivity(0);
            dialogParam.setReqCode(0);
            dialogParam.setTitleId(R.string.common_alert_title);
            dialogParam.setMsg(SystemHUB.getCommServ().getErrorMessage());
            dialogParam.setMainThread(false);
            showAlert(dialogParam);
            return;
        }
        // The reply holds several record sets: rs[0] carries the product row and rs[1] the funds
        // row.
        TCRS[] rs = TCRS.buildMRS(data, 0);
        String msg = "";
        for (int i = 0; i < 1; i++) {
            if (rs[i].IsError()) {
                msg += rs[i].getErrMsg();
            }
        }
        // Any collected error text is shown as an alert and nothing is stored, so marketId stays
        // null.
        if (!msg.equals("")) {
            dialogParam = new DialogParam();
            dialogParam.clear();
            dialogParam.setActivity(0);
            dialogParam.setReqCode(0);
            dialogParam.setTitleId(R.string.common_alert_title);
            dialogParam.setMsg(msg);
            dialogParam.setMainThread(false);
            showAlert(dialogParam);
            return;
        }
        // A product row fills every stored field; setting marketId here is what lets btn0OnClick
        // accept an order.
        if(!rs[0].IsEof()){
            stkName = rs[0].toString("stkname");
            yieldVal = rs[0].toString("dueprice");
            endYieldVal = rs[0].toString("interprice");
            termVal = rs[0].toString("gh_days");
            marketId = rs[0].toString("market");
            m_secuid = getGddm(marketId);
            // Available funds are read from the first row of the second record set.
            rs[1].moveTo(0);
            avialableSavingVal = rs[1].toString("t0fundavl");
            // The views are not set here; the FILL_CONTENT message leads to fillContent, which
            // copies these fields in.
            basicHandler.sendEmptyMessage(FILL_CONTENT);
        }else{
            dialogParam = new DialogParam();
            dialogParam.clear();
            dialogParam.setActivity(0);
            dialogParam.setReqCode(0);
            dialogParam.setTitleId(R.string.common_alert_title);
            dialogParam.setMsg("无此证券数据");
            dialogParam.setMainThread(false);
            showAlert(dialogParam);        
        }
    }
    
    public void fillContent(){
        stockName.setText(stkName);
        availableSaving.setText(avialableSavingVal);
        yield.setText(yieldVal);
        endYield.setText(endYieldVal);
        term.setText(termVal);
    }
    
    /**
     * Walks the shared login records from the current cursor to the first row whose market equals
     * the argument and returns its secuid, or "" when none matches. It always rewinds afterwards
     * so later readers start at the first row. Example: rows (1, A1) and (2, B2) with market "2"
     * give "B2".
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
}
