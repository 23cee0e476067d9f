/*
 * Screen for entering a credit trade order. The user picks a holder account and types a six-digit
 * stock code, and a full code starts a lookup through makeRequest. parseRequestData stores the
 * stock's name, price, maximum and market in the str fields and posts FILL_CONTENT, and
 * fillContent shows them with a price-type list chosen by market. The login result cursor from
 * SystemHUB is shared: onCreate and getGddmIndex rewind it after walking it, and the request
 * builders rewind it only when it is exhausted. btn0OnClick hands the visible inputs and the URL
 * from buildTradeReqURL to MarginTradeConfirm.
 */
package com.lorvoza.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.talvirex.utils.ENOUtils;
import com.talvirex.utils.TCRS;
import com.lorvoza.android.param.DialogParam;
import com.lorvoza.android.system.SystemHUB;
import com.lorvoza.android.utils.Constants;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class MarginTrading extends BasicActivity {
    // 股东代码
    public List<String> stkHolderCodes = new ArrayList<String>();
    /**
     * Query fragment market=...&secuid=... for each holder, kept at the same index as its label in
     * stkHolderCodes; buildTradeReqURL appends the selected one.
     */
    public List<String> stkHolderParam = new ArrayList<String>();
    public Spinner stockHolder;
    public Spinner quoteMethods;
    /**
     * Request values for the price types, indexed like the titles in the quoteMethods adapter;
     * fillContent sets both together.
     */
    public String[] quoteMethodVal;
    public EditText stockCodeTxt;
    public EditText stockNameTxt;
    public EditText priceTxt;
    public EditText quatityTxt;
    public EditText maxTxt;
    public Button allBtn;

    public TextView priceTitle;
    public TextView quatityTitle;
    public TextView maxTitle;

    public LinearLayout methodsLine;
    public LinearLayout priceLine;
    // 用来设置下拉选项
    public ArrayAdapter<CharSequence> adapter;
    public String strName;
    public String strNum;
    public String strPrice;
    public String strMarket;
    public String userAccountType;
    public int tradeType = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        needRefreshOnStartFlg = false;
        m_isEncryptData = true;
        super.onCreate(savedInstanceState, R.layout.confirm_margin_trading);
        // 获取交易类型
        tradeType = ENOUtils.getURLParam(m_strReqUrl, "creditflag", 0);
        stockHolder = (Spinner) findViewById(R.id.spinner_stkholder);
        quoteMethods = (Spinner) findViewById(R.id.spinner_methods);
        stockCodeTxt = (EditText) findViewById(R.id.stkcode);
        stockNameTxt = (EditText) findViewById(R.id.stkname);
        priceTxt = (EditText) findViewById(R.id.price);
        quatityTxt = (EditText) findViewById(R.id.quatity);
        maxTxt = (EditText) findViewById(R.id.max_avail);
        allBtn = (Button) findViewById(R.id.btn_allBuy);

        priceTitle = (TextView) findViewById(R.id.title_price);
        quatityTitle = (TextView) findViewById(R.id.title_quatity);
        maxTitle = (TextView) findViewById(R.id.title_max_avail);

        methodsLine = (LinearLayout) findViewById(R.id.method_line);
        priceLine = (LinearLayout) findViewById(R.id.price_line);
        setView();
        // 将最大可用数量填入数量栏
        allBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies whatever the maximum field shows, even an empty text, into quantity.
                if (maxTxt.getText() != null) {
                    quatityTxt.setText(maxTxt.getText());
                }
            }
        });

        stockCodeTxt.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Fires on every edit that leaves exactly six characters, including replacing one
                // digit or text set from code, and each such edit sends a new lookup.
                if (stockCodeTxt.getText().length() == 6) {
                    makeRequest();
                }

            }

        });
        stockCodeTxt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                // The price-type spinner is enabled only with a full six-character code; longer
                // text leaves its state unchanged.
                if (((TextView) v).getText().length() < 6) {
                    quoteMethods.setEnabled(false);
                } else if (((TextView) v).getText().length() == 6)
                    quoteMethods.setEnabled(true);
            }

        });
        // 选择股东代码
        TCRS res = SystemHUB.getTradeLoginRes();
        // Pairs each login row's label (market name plus secuid) with its query fragment.
        // Rewinding afterwards lets getGddmIndex start counting at the first row.
        for (res.moveFirst(); !res.IsEof(); res.moveNext()) {
            String market = res.toString("market");
            String mktName = res.toString("~market");
            String secu = res.toString("secuid");
            stkHolderCodes.add(mktName + secu);
            stkHolderParam.add("market=" + market + "&secuid=" + secu);
        }
        res.moveFirst();

        // ArrayAdapter item ids equal positions, which buildTradeReqURL relies on when it uses the
        // selected id as an index into stkHolderParam.
        ArrayAdapter<String> aa = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, stkHolderCodes);
        // 为适配器设置下拉列表下拉时的菜单样式。
        aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        //为spinner控件绑定适配器
        stockHolder.setAdapter(aa);

        quoteMethods.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Only the first price type takes a typed price. Position 0 shows the price row
                // and position 2 hides it, and buildTradeReqURL and btn0OnClick then leave the
                // price out.
                if (position > 0) {
                    priceLine.setVisibility(View.GONE);
                } else {
                    priceLine.setVisibility(View.VISIBLE);
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // A code handed in (from a table row) is looked up at once.
        Bundle extras = getIntent().getBundleExtra(Constants.EXTRAS);
        // Only a six-character code passes the watcher's length check; a shorter one is just
        // shown.
        if (extras != null && extras.getString("stkcode") != null)
            stockCodeTxt.setText(extras.getString("stkcode"));
    }

    /** Shows the lookup: price, name, maximum, the price types of its market and its holder. */
    @Override
    public void fillContent() {
        priceTxt.setText(strPrice);
        stockNameTxt.setText(strName);
        maxTxt.setText(strNum);
        // Markets "0" and "2" get limitTitle/limitVal, and "1" and "3" get the Sh arrays. Anything
        // else gets quoteTitle/quoteVal, including a null strMarket before any stock was found.
        // Each titles array must follow its values array's order, since the value is picked by
        // spinner position.
        if ("0".equals(strMarket) || "2".equals(strMarket)) {
            adapter = ArrayAdapter.createFromResource(
                    this, R.array.limitTitle, android.R.layout.simple_spinner_item);
            quoteMethodVal = getResources().getStringArray(R.array.limitVal);
        } else if ("1".equals(strMarket) || "3".equals(strMarket)) {
            adapter = ArrayAdapter.createFromResource(
                    this, R.array.limitTitleSh, android.R.layout.simple_spinner_item);
            quoteMethodVal = getResources().getStringArray(R.array.limitValSh);
        } else {
            adapter = ArrayAdapter.createFromResource(
                    this, R.array.quoteTitle, android.R.layout.simple_spinner_item);
            quoteMethodVal = getResources().getStringArray(R.array.quoteVal);
        }
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        quoteMethods.setAdapter(adapter);
        // Selects the first holder whose market equals the looked-up one, or the first holder when
        // none does.
        stockHolder.setSelection(getGddmIndex(strMarket));
        setFocus();
    }

    public void setView() {
    }

    // 获取默认股东索引
    public int getGddmIndex(String market) {
        // Counts from the cursor's current row, so it assumes the cursor is at the first row, as
        // onCreate leaves it. With rows for markets "1" and "0", market "0" gives 1, and no match
        // or a null market gives 0.
        TCRS gdTCRS;
        int i = -1;
        int index = 0;
        gdTCRS = SystemHUB.getTradeLoginRes();
        while (i == -1 && !gdTCRS.IsEof()) {
            if (gdTCRS.toString("market").equals(market)) {
                i = index;
                break;
            } else {
                index++;
                gdTCRS.moveNext();
            }
        }
        gdTCRS.moveFirst();
        if (i == -1) i = 0;
        return i;
    }

    @Override
    public Object buildRequestData() {
        // 构造请求数据
        TCRS loginTC = SystemHUB.getTradeLoginRes();
        // Only an exhausted cursor is rewound; otherwise fundid comes from whatever row the cursor
        // is on.
        if (loginTC.IsEof()) {
            loginTC.moveFirst();
        }

        StringBuffer strbf = new StringBuffer();
        // Lookup query: the page's request URL, SystemHUB.m_tradeInfo, the fundid and the code as
        // typed.
        strbf.append(m_strReqUrl).append("&").append(SystemHUB.m_tradeInfo);
        strbf.append("&fundid=").append(loginTC.toString("fundid"));
        strbf.append("&stkcode=").append((stockCodeTxt.getText()));
        return strbf.toString();
    }

    @Override
    public void parseRequestData(byte[] data, boolean isError) {
        super.parseRequestData(data, isError);
        // 网络错误
        if (isError) {
            // On a network failure it alerts and returns, so FILL_CONTENT is not posted and the
            // str fields keep their previous values.
            DialogParam param = new DialogParam();
            param.clear();
            param.setActivity(0);
            param.setReqCode(0);
            param.setTitleId(R.string.alert_msg);
            param.setMsg(SystemHUB.getCommServ().getErrorMessage());
            param.setMainThread(false);

            showAlert(param);
            return;
        }
        // 解析数据包操作

        TCRS res = new TCRS(data);
        // 显示错误信息
        if (res.IsError()) {
            // Same for an error reported in the reply, using its own message.
            DialogParam param = new DialogParam();
            param.clear();
            param.setActivity(0);
            param.setReqCode(0);
            param.setTitleId(R.string.alert_msg);
            param.setMsg(res.getErrMsg());
            param.setMainThread(false);

            showAlert(param);
            return;
        }
        // 获取数据报文的代码
        if (!res.IsEof()) {
            // Only the first row of the reply is read.
            strName = res.toString("stkname");
            strNum = res.toString("num");
            strPrice = res.toString("price");
            strMarket = res.toString("market");
        } else {
            // 无此股票数据
            DialogParam param = new DialogParam();
            param.clear();
            param.setActivity(0);
            param.setReqCode(0);
            param.setTitleId(R.string.alert_msg);
            param.setMsg("无此股票数据");
            param.setMainThread(false);

            showMessage(param);

        }
        // Posted both for a found stock and for an empty reply. Since an empty reply clears no str
        // field, the previous stock's values are shown again.
        basicHandler.sendEmptyMessage(FILL_CONTENT);
    }

    @Override
    public void btn0OnClick() {
        // 提交操作
        Intent intent = new Intent();
        // The confirm screen gets the same details as display text; the price-type title and the
        // price are added only when their rows are visible, as in buildTradeReqURL.
        intent.putExtra("requrl", buildTradeReqURL());
        intent.putExtra("operate", titleText.getText().toString());
        intent.putExtra("stkcode", stockCodeTxt.getText().toString());
        intent.putExtra("stkname", stockNameTxt.getText().toString());
        intent.putExtra("quantity", quatityTxt.getText().toString());
        if (methodsLine.getVisibility() == View.VISIBLE) {
            intent.putExtra("querymethod", quoteMethods.getSelectedItem().toString());
        }
        if (priceLine.getVisibility() == View.VISIBLE) {
            intent.putExtra("price", priceTxt.getText().toString());
        }
        intent.setClass(this, MarginTradeConfirm.class);
        startActivity(intent);
    }

    /**
     * Combines the login row's fundid, the selected holder fragment, and the code and quantity as
     * typed. It also adds creditflag and creditid from the page URL, each 0 when absent, and
     * SystemHUB.m_yjmm URL-encoded as trdpwd.
     */
    public String buildTradeReqURL() {
        TCRS res = SystemHUB.getTradeLoginRes();
        if (res.IsEof()) {
            res.moveFirst();
        }
        String reqURL = "tc_mfuncno=500&tc_sfuncno=6&trdpwd="
                + URLEncoder.encode(SystemHUB.m_yjmm) + "&fundid="
                + res.toString("fundid") + "&"
                + stkHolderParam.get((int) stockHolder.getSelectedItemId())
                + "&stkcode=" + stockCodeTxt.getText()
                + "&creditflag=" + ENOUtils.getURLParam(m_strReqUrl, "creditflag", 0)
                + "&creditid=" + ENOUtils.getURLParam(m_strReqUrl, "creditid", 0)
                + "&qty=" + quatityTxt.getText();

        if (priceLine.getVisibility() == View.VISIBLE) {
            reqURL += ("&price=" + priceTxt.getText());
        }
        // With the price-type row visible, position 1 sends quoteMethodVal[1], so fillContent must
        // have run first. Otherwise a bsflag in the page URL is passed through, and without one
        // none is sent.
        if (methodsLine.getVisibility() == View.VISIBLE) {
            reqURL += "&bsflag=" + quoteMethodVal[quoteMethods.getSelectedItemPosition()];
        } else {
            if (ENOUtils.getURLParam(m_strReqUrl, "bsflag") != null)
                reqURL += ("&bsflag=" + ENOUtils.getURLParam(m_strReqUrl, "bsflag"));
        }
        return reqURL;
    }

    public void setFocus() {// 设置光标
        // Focus moves to the first field still needing input: the code until it has six
        // characters, then an empty visible price, then an empty quantity. When all are filled,
        // focus stays put.
        if (stockCodeTxt.getText().length() != 6) {
            stockCodeTxt.requestFocus();
        } else if (priceTxt.getText().length() == 0 && priceLine.getVisibility() == View.VISIBLE) {
            priceTxt.requestFocus();
        } else if (quatityTxt.getText().length() == 0) {
            quatityTxt.requestFocus();
        }

    }
}
