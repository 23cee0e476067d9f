/*
 * Shows the order held in the intent extras as a text summary, and on btn0 sends it through the
 * comm service with Blowfish encryption of the body. buildRequestData builds the query string from
 * the same extras, and parseRequestData sets the result and opens an alert. The m_fReturn flag is
 * set before makeRequest, so a second btn0 press sends nothing.
 */
package com.lorvoza.android.ui;

import android.os.Bundle;
import android.widget.TextView;

import com.lorvoza.android.R;
import com.lorvoza.android.param.DialogParam;
import com.lorvoza.android.system.SystemHUB;
import com.talvirex.protocol.ENOBodyCodec;
import com.talvirex.utils.TCRS;

import java.net.URLEncoder;

/**
 * Shows an order (TYPE 1 buy, 2 sell) or the cancel of an order (3) and sends it once on btn0.
 * The result is 1 when the server took it, 0 otherwise; the alert then closes this screen.
 */
public class TradeConfirm extends BasicActivity {
	public static final String CODE = "tc_code";
	public static final String NAME = "tc_name";
	public static final String TYPE = "tc_type";
	public static final String PRICE = "tc_price";
	public static final String NUM = "tc_num";
	public static final String HOLDER = "tc_holder";
	public static final String BSFLAG = "tc_bsflag";
	public static final String QUREYMETHOD = "tc_method";
	public static final String SERIALNUM = "tc_serial";

	public int type;
	public boolean m_fReturn = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		m_isEncryptData = true;
		needRefreshOnStartFlg = false;
		super.onCreate(savedInstanceState, R.layout.trade_confirm);
		type = getIntent().getIntExtra(TYPE, 0);
		// Type 1 gives the buy title and 2 the sell title. Any other value gives the cancel title,
		// including the default 0 of a missing extra.
		setWinTitle(getString(type == 1 ? R.string.tc_title_buy : type == 2 ? R.string.tc_title_sell : R.string.tc_title_cancel));
		String price = getIntent().getStringExtra(PRICE);
		String text = "代码：" + getIntent().getStringExtra(CODE) + "\n";
		// A cancel shows its contract serial number instead of the name and the quote method.
		if (type == 3) {
			text += "合同号：" + getIntent().getStringExtra(SERIALNUM) + "\n";
		} else {
			text += "名称：" + getIntent().getStringExtra(NAME) + "\n";
			text += "报价方式：" + getIntent().getStringExtra(QUREYMETHOD) + "\n";
		}
		// A null price means a market-price order, and buildRequestData then leaves out the price
		// parameter.
		text += "价格：" + (price == null ? getString(R.string.market_price) : price) + "\n";
		text += "数量：" + getIntent().getStringExtra(NUM) + "\n";
		// The holder extra is a query fragment, so "market=1&secuid=X9" shows as "1 X9".
		text += "股东：" + getIntent().getStringExtra(HOLDER).replace("market=", "").replace("&secuid=", " ");
		((TextView) findViewById(R.id.tc_summary)).setText(text);
	}

	@Override
	public void btn0OnClick() {
		// The flag and the disabled button together keep a second press from sending again.
		if (!m_fReturn) {
			m_fReturn = true;
			btn0.setEnabled(false);
			makeRequest();
		}
	}

	@Override
	public void btn1OnClick() {
	}

	@Override
	public void makeRequest() {
		// Sends only after btn0 has set the flag, so a makeRequest from elsewhere before the press
		// does nothing.
		if (m_fReturn) {
			SystemHUB.RequestState = 1;
			SystemHUB.getCommServ().setCommand(this, this, this, ENOBodyCodec.ENCRYPT_BLOWFISH, false);
		}
	}

	@Override
	public Object buildRequestData() {
		String fundid = SystemHUB.getTradeLoginRes().toString("fundid");
		String holder = getIntent().getStringExtra(HOLDER);
		String code = getIntent().getStringExtra(CODE);
		// A cancel sends request 7 with the holder fragment and the order serial. An order sends
		// request 6 with the trade password, quantity, optional price and bsflag.
		if (type == 3)
			return SystemHUB.getTradeReq(7) + "&fundid=" + fundid + "&" + holder + "&stkcode=" + code + "&ordersno="
					+ getIntent().getStringExtra(SERIALNUM);
		String price = getIntent().getStringExtra(PRICE);
		// The password is URL-encoded, so an & or = in it cannot split the query.
		return SystemHUB.getTradeReq(6) + "&trdpwd=" + URLEncoder.encode(SystemHUB.m_yjmm) + "&fundid=" + fundid + "&" + holder + "&stkcode="
				+ code + "&qty=" + getIntent().getStringExtra(NUM) + (price == null ? "" : "&price=" + price) + "&bsflag="
				+ getIntent().getStringExtra(BSFLAG);
	}

	@Override
	public void parseRequestData(byte[] data, boolean error) {
		super.parseRequestData(data, error);
		TCRS res = new TCRS(data);
		DialogParam dp = new DialogParam();
		dp.clear();
		dp.setActivity(-1);
		dp.setReqCode(0);
		dp.setTitleId(R.string.systemtip1_str);
		dp.setMainThread(false);
		// A transport error takes its text from the comm service, and an error reply takes its
		// text from the reply. Both give result 0.
		if (error || res.IsError()) {
			setResult(0);
			dp.setMsg(error ? SystemHUB.getCommServ().getErrorMessage() : res.getErrMsg());
		} else {
			setResult(1);
			dp.setMsg(doneMessage(res));
		}
		showAlert(dp);
	}

	/** The alert's text once the server took the order. */
	public String doneMessage(TCRS res) {
		// An order's message appends the reply's first cell, while a cancel's message is fixed
		// text.
		return type == 3 ? getString(R.string.tc_cancel_submitted) : getString(R.string.tc_submitted) + res.getString(0);
	}
}
