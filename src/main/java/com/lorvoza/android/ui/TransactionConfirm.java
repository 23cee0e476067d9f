/*
 * Confirms a transfer between a bank and the fund account and sends it once the user agrees.
 * onCreate reads the bank, amount, currency and password from the intent extras and shows them.
 * btn0 sets m_fReturn and calls makeRequest, which sends only while m_fReturn is true.
 * buildRequestData turns type 1 or 2 into a request with banktrantype 1 or 2, and parseRequestData
 * shows the outcome and records it in m_status.
 */
package com.lorvoza.android.ui;

import android.os.Bundle;
import android.widget.TextView;

import com.talvirex.protocol.ENOBodyCodec;
import com.talvirex.utils.TCRS;
import com.lorvoza.android.param.DialogParam;
import com.lorvoza.android.system.SystemHUB;

public class TransactionConfirm extends BasicActivity
{
    /**
     * Intent extra keys read in onCreate; the type must be put as an int and the rest as strings.
     */
    public static final String TYPE   = "t";
    public static final String BNKCOD = "bc";
    public static final String BNKNAM = "bn";
    public static final String AMT    = "a";
    public static final String CURY   = "c";
    public static final String PWD    = "p";

    public TextView            bankTitle;
    public TextView            bank;
    public TextView            amount;
    public TextView            currency;

    public boolean             m_fReturn;
    /**
     * 0 before a reply, 1 after a server error, 2 after the result message.
     */
    public int                 m_status = 0;
    /**
     * 1 moves money from the bank to the fund account, 2 the other way; any other value builds an
     * empty request.
     */
    public int                 m_nType;

    public String              m_strbankcode;
    public String              m_strbanckname;
    public String              m_strpwd;
    public String              m_strmoney;
    public String              m_strmoneytype;

    public void btn0OnClick()
    {
        // Once the request is sent, m_fReturn makes further taps do nothing.
        if (!m_fReturn)
        {
            m_fReturn = true;
            makeRequest();
        }
    }

    public Object buildRequestData()
    {
        if (m_nType == 1 || m_nType == 2)
        {
            String req = SystemHUB.getTradeReq(21);

            req += "&moneytype=" + m_strmoneytype;

            if (m_nType == 1)
            {
                // The password goes out as bankpwd for type 1 and as fundpwd for type 2, and is
                // left out when empty.
                if (m_strpwd != null && !m_strpwd.equals(""))
                {
                    req += "&bankcode=" + m_strbankcode + "&bankpwd=" + m_strpwd + "&banktrantype=1&tranamt=" + m_strmoney;
                }
                else
                {
                    req += "&bankcode=" + m_strbankcode + "&banktrantype=1&tranamt=" + m_strmoney;
                }

            }
            else if (m_nType == 2)
            {
                if (m_strpwd != null && !m_strpwd.equals(""))
                {
                    req += "&fundpwd=" + m_strpwd + "&bankcode=" + m_strbankcode + "&banktrantype=2&tranamt=" + m_strmoney;
                }
                else
                {
                    req += "&bankcode=" + m_strbankcode + "&banktrantype=2&tranamt=" + m_strmoney;
                }

            }

            return req;
        }
        return "";
    }

    public void makeRequest()
    {
        if (m_fReturn)
        {
            SystemHUB.RequestState = 1;
            SystemHUB.getCommServ().setCommand(this, this, this, m_isEncryptData ? ENOBodyCodec.ENCRYPT_BLOWFISH : 0, false);
        }
    }

    public void onCreate(Bundle icicle)
    {
        Bundle extras = getIntent().getExtras();

        m_isEncryptData = true;
        m_fReturn = false;
        m_nType = extras.getInt(TYPE);
        m_strbankcode = extras.getString(BNKCOD);
        m_strbanckname = extras.getString(BNKNAM);
        m_strpwd = extras.getString(PWD);
        m_strmoney = extras.getString(AMT);
        m_strmoneytype = extras.getString(CURY);

        super.onCreate(icicle, R.layout.transaction_bankno_sure);

        bankTitle = (TextView) findViewById(R.id.banktitle);
        bank = (TextView) findViewById(R.id.bankname);
        amount = (TextView) findViewById(R.id.amount);
        currency = (TextView) findViewById(R.id.currency);
        String[] str = { "人民币", "港币", "美元" };

        if (m_nType == 1)
        {
            bankTitle.setText("银行转资金帐号：");
            bank.setText("转出银行-" + m_strbanckname);
        }
        if (m_nType == 2)
        {
            bankTitle.setText("资金帐号转银行：");
            bank.setText("转入银行-" + m_strbanckname);
        }
        amount.setText(m_strmoney);
        // m_strmoneytype must be "0", "1" or "2", since it indexes the three currency names; "1",
        // for example, shows the second name. It is also sent unchanged as moneytype.
        currency.setText(str[Integer.parseInt(m_strmoneytype)]);

        m_strReqUrl = "tc_mfuncno=500";
    }

    public void parseRequestData(byte[] content, boolean isError)
    {
        // RequestState is set to 2 before any branch, so the request counts as finished even on
        // error.
        SystemHUB.RequestState = 2;

        if (isError)
        {
            DialogParam param = new DialogParam();
            param.clear();
            param.setActivity(0);
            param.setReqCode(0);
            param.setTitleId(R.string.net_hint_title);
            param.setMsg(SystemHUB.getCommServ().getErrorMessage());
            param.setMainThread(false);
            showAlert(param);
            m_fReturn = true;
            return;
        }
        int id_msg = R.string.trans_confirm_trade_fail;
        if (m_nType == 1 || m_nType == 2)
        {
            TCRS tcrs = new TCRS(content);
            if (tcrs.IsError())
            {
                DialogParam param = new DialogParam();
                param.clear();
                param.setActivity(0);
                param.setReqCode(0);
                param.setTitleId(R.string.net_hint_title);
                param.setMsg(tcrs.getErrMsg());
                param.setMainThread(false);
                showAlert(param);
                m_status = 1;
                return;
            }

            // The success text is used only when the parsed reply reports IsEof; otherwise the
            // trade-fail text is shown.
            if (tcrs.IsEof())
            {
                id_msg = R.string.trans_confirm_trade_sucess;
            }
        }

        DialogParam param = new DialogParam();
        param.clear();
        param.setActivity(0);
        param.setReqCode(0);
        param.setTitleId(R.string.net_hint_title);
        param.setMsgId(id_msg);
        param.setMainThread(false);
        showMessage(param);
        m_status = 2;
    }
}
