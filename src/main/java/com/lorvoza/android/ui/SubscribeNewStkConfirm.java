/*
 * Two-step confirmation for subscribing to new stock issues. onCreate resets the state to init,
 * and the first request sends the caller's URL. Its reply lists each issue, filling the stocks,
 * nums, price and market arrays and the text shown. btn0OnClick then moves from firstOK to
 * secondBegin and requests again, this time with a query built from those arrays and the login
 * result set. The reply's rows are shown as the outcome with result 1, while any error, or an
 * issue with no subscribable quantity, shows an alert with result 0.
 */
package com.lorvoza.android.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.widget.TextView;

import com.talvirex.utils.TCRS;
import com.lorvoza.android.param.DialogParam;
import com.lorvoza.android.system.SystemHUB;

import java.net.URLEncoder;

/**
 * 申购新股确认框
 */
public class SubscribeNewStkConfirm extends BasicActivity {

    // 信息
    public String str_info;
    // ICE结果集
    public TCRS m_rs;
    /**
     * Static, so every instance shares one state; onCreate resets it to init. The values are the
     * constants below.
     */
    public static int m_state = 0;
    /**
     * Set by makeRequest when it starts the second step.
     */
    public boolean isSend = false;

    // 结果处理区
    public StringBuffer ret_info;

    public String m_money;
    public String tatic;
    public String stocks[], nums[], price[], market[];
    public TextView text;

    public static final int init = 0;
    public static final int firstOK = 1;
    public static final int secondBegin = 2;
    public static final int success = 3;
    public static final int error = -1;

    public final static String MONEY = "money";
    public final static String POLICY = "policy";

    /**
     * This handle will be invoke by caller
     */
    public void btn0OnClick() {
        // Acts only in firstOK, so presses before the list arrives or after the order is sent do
        // nothing.
        switch (m_state) {
            case firstOK:
                m_state = secondBegin;
                makeRequest();
                break;
        }
    }

    public void btn1OnClick() {
    }

    @Override
    public Object buildRequestData() {
        // The first step resends the URL given to the screen unchanged.
        if (m_state == init) {
            return m_strReqUrl;
        } else {
            String m_yjmm = SystemHUB.m_yjmm;// 密码
            TCRS rs = SystemHUB.getTradeLoginRes();

            String mstocks = "", mmarket = "", mprice = "", mnums = "", fundids = "", secuids = "";
            // Each list gets a leading comma per entry, and substring(1) drops the first one; e.g.
            // codes A and B build ",A,B" and send "A,B".
            for (int i = 0; i < stocks.length; i++) {
                mstocks += "," + stocks[i];
                mmarket += "," + market[i];
                mprice += "," + price[i];
                mnums += "," + nums[i];

                // Takes the first login row with the same market. With no match, an empty entry
                // keeps secuids and fundids aligned with codes.
                while (!rs.IsEof()) {
                    if (market[i].equals(rs.toString("market"))) {
                        secuids += "," + rs.toString("secuid");
                        fundids += "," + rs.toString("fundid");
                        break;
                    } else {
                        rs.moveNext();
                    }
                }
                if (rs.IsEof()) {
                    secuids += ",";
                    fundids += ",";
                }
                // Rewinds so the next code searches the login rows from the top.
                rs.moveFirst();
            }

            // Besides the order lists, the query carries the stored trade info and the URL-encoded
            // trade password.
            return "tc_mfuncno=" + 100 + "&tc_sfuncno=" + 20 + "&"
                    + SystemHUB.m_tradeInfo + "&fundids=" + fundids.substring(1) + "&trdpwd=" + URLEncoder.encode(m_yjmm)
                    + "&price=" + mprice.substring(1) + "&markets=" + mmarket.substring(1) + "&secuids="
                    + secuids.substring(1) + "&qty=" + mnums.substring(1) + "&codes=" + mstocks.substring(1);
        }
    }

    public void fillContent() {
        text.setText(str_info);
    }

    public void makeRequest() {
        // isSend is set when the second step starts while no other request is flagged as running;
        // the request is made either way.
        if (!isSend && m_state == secondBegin && SystemHUB.RequestState != 1) {
            isSend = true;
        }
        super.makeRequest();
    }

    public void onCreate(Bundle savedInstanceState) {
        text = new TextView(this);
        text.setTextColor(Color.WHITE);
        text.setTextSize(15);

        super.onCreate(savedInstanceState, text);

        m_money = getIntent().getStringExtra(MONEY);
        tatic = getIntent().getStringExtra(POLICY);
        m_isEncryptData = true;
        m_state = init;
        ret_info = new StringBuffer();
    }

    public void parseRequestData(byte[] data, boolean isError) {
        super.parseRequestData(data, isError);

        if (isError) {
            DialogParam param = new DialogParam();
            param.clear();
            param.setActivity(error);
            param.setReqCode(0);
            param.setTitleId(R.string.systemtip1_str);
            param.setMsg(SystemHUB.getCommServ().getErrorMessage());
            param.setMainThread(false);
            showAlert(param);
            return;
        }

        if (m_state == init) {
            // Rebuilt on each init reply from the funds and policy passed in the intent.
            str_info = "可用资金：" + m_money + " 元\n" + "申购策略：" + tatic + "\n";
            m_rs = new TCRS(data);
            if (m_rs.IsError()) {
                setResult(0);
                DialogParam param = new DialogParam();
                param.clear();
                param.setActivity(error);
                param.setReqCode(0);
                param.setTitleId(R.string.systemtip1_str);
                param.setMsg(m_rs.getErrMsg());
                param.setMainThread(false);
                showAlert(param);
                return;
            }

            // The arrays are sized from the record count. Going by the labels they are shown with,
            // the columns read below are 0 code, 1 name, 2 price, 3 quantity, 4 amount and 5
            // market.
            int num = m_rs.getRecords();
            stocks = new String[num];
            nums = new String[num];
            price = new String[num];
            market = new String[num];
            int i = 0;
            // 处理获得的返回值
            while (!m_rs.IsEof()) {
                str_info += m_rs.getUniString(1) + "(" + m_rs.getString(0) + ")";

                // 可申购股数不大于0时，无法申购新股
                if (Integer.parseInt(m_rs.getString(3)) <= 0) {
                    m_state = error;
                    setResult(0);
                    DialogParam param = new DialogParam();
                    param.clear();
                    param.setActivity(error);
                    param.setReqCode(0);
                    param.setTitleId(R.string.systemtip1_str);
                    param.setMsg(str_info + "可申购股数为0股");
                    param.setMainThread(false);
                    showAlert(param);
                    return;
                }

                stocks[i] = m_rs.getString(0);
                nums[i] = m_rs.getString(3);
                price[i] = m_rs.getString(2);
                market[i] = m_rs.getString(5);

                str_info += " \n价格：" + m_rs.getString(2) + " 元   股数：" + m_rs.getString(3) + " 股 " + "\n申购金额：" + m_rs.getString(4) + " 元 \n\n";

                i++;
                m_rs.moveNext();
            }
            // The list is fully copied into the arrays, so the result set is no longer needed.
            m_rs = null;

            // The state reaches firstOK only after every row passes, which enables btn0OnClick.
            m_state = firstOK;
            m_isEncryptData = true;
            basicHandler.sendEmptyMessage(FILL_CONTENT);
        } else {
            m_rs = new TCRS(data);
            if (m_rs.IsError()) {
                setResult(0);
                DialogParam param = new DialogParam();
                param.clear();
                param.setActivity(error);
                param.setReqCode(0);
                param.setTitleId(R.string.systemtip1_str);
                param.setMsg(m_rs.getErrMsg());
                param.setMainThread(false);
                showAlert(param);
                return;
            }
            // Each outcome row shows as "column 0: column 1" on its own line, appended to
            // ret_info, which is created once in onCreate.
            while (!m_rs.IsEof()) {
                ret_info.append(m_rs.getString(0) + ": " + m_rs.getUniString(1) + "\n");
                m_rs.moveNext();
            }
            // Result 1 tells the caller the subscription went through.
            setResult(1);
            DialogParam param = new DialogParam();
            param.clear();
            param.setActivity(error);
            param.setReqCode(0);
            param.setTitleId(R.string.returnBuySuccess);
            param.setMsg(ret_info.toString());
            param.setMainThread(false);
            showAlert(param);
        }
    }

}
