/*
 * Screen for moving one collateral position. It opens with a bundle holding the keys that
 * CollateralTransferQuery.onItemClick fills: stock code, name, balance, secuid and busiflag.
 * onCreate fills the holder, direction, code, name and max fields from that bundle and from the
 * trade login records. Typing a six-character code sends a lookup built by buildRequestData.
 * parseRequestData stores the name and maximum from the reply and posts FILL_CONTENT so that
 * fillContent shows them. btn0OnClick builds the transfer request with buildTradeReqURL and hands
 * it, with the displayed values, to MarginTradeConfirm.
 */
package com.lorvoza.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;

import com.talvirex.utils.ENOUtils;
import com.talvirex.utils.TCRS;
import com.lorvoza.android.R;
import com.lorvoza.android.param.DialogParam;
import com.lorvoza.android.system.SystemHUB;
import com.lorvoza.android.utils.Constants;

import java.net.URLEncoder;

public class CollateralTransfer extends BasicActivity {
	public EditText stockHolder;
	public EditText transferDirection;
	public EditText stockCodeTxt;
	public EditText stockNameTxt;
	public EditText quatityTxt;
	public EditText maxTxt;
	public Button   allBtn;
	public ArrayAdapter<CharSequence> adapter;
	
	public String strName;
	public String strNum;
	public String strPrice;
	public String strMarket;
	public int    tradeType = 0;
	public String userAccountType;
	public String[] directions; // 划拨方向名称
	public String[] quoteMethodVal; // 报价方式值
	/**
	 * Holder part of the transfer request, in the form "market=...&secuid=...", taken from the
	 * login record whose secuid matches the bundle; onCreate sets it.
	 */
	public String accInfo;

	@Override
	public void btn0OnClick(){
		Intent in = new Intent();
		// The request is only built here and carried to MarginTradeConfirm as requrl; this method
		// sends nothing itself.
		in.putExtra("requrl", buildTradeReqURL());
		in.putExtra("operate", titleText.getText().toString());
		in.putExtra("direction", transferDirection.getText().toString());
		in.putExtra("stkcode", stockCodeTxt.getText().toString());
		in.putExtra("stkname", stockNameTxt.getText().toString());
		in.putExtra("quantity", quatityTxt.getText().toString());
		in.setClass(this, MarginTradeConfirm.class);
		startActivity(in);
	}
	
	public String buildTradeReqURL(){
		TCRS tcs = SystemHUB.getTradeLoginRes();
		// When the cursor sits at end of data, as the onCreate scan leaves it, it is rewound so
		// that fundid comes from the first record.
		if (tcs.IsEof())
			tcs.moveFirst();
		
		StringBuilder ret = new StringBuilder().append("tc_mfuncno=500")
				   .append("&tc_sfuncno=6")
				   .append("&trdpwd=")
				   .append(URLEncoder.encode(SystemHUB.m_yjmm))
				   .append("&fundid=")
				   .append(tcs.toString("fundid"))
				   .append("&stkcode=")
				   .append(stockCodeTxt.getText())
				   .append("&creditflag=")
				   .append(ENOUtils.getURLParam(m_strReqUrl, "creditflag"))
				   .append("&creditid=")
				   .append(ENOUtils.getURLParam(m_strReqUrl, "creditid"))
				   .append("&qty=")
				   .append(quatityTxt.getText())
				   .append("&")
				   .append(accInfo);
		
		return ret.toString();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Both flags are set before super.onCreate, so any use of them during the base setup
		// already sees false.
		needRefreshOnStartFlg = false;
		m_isEncryptData = false;
		
		super.onCreate(savedInstanceState, R.layout.collateral_transfer);
		Intent in = getIntent();
		Bundle bl = in.getBundleExtra(Constants.EXTRAS);
		// m_strReqUrl is read only after super.onCreate; with no creditflag parameter the default
		// 0 is kept.
		tradeType = ENOUtils.getURLParam(m_strReqUrl, "creditflag", 0);
		
		stockHolder = (EditText)findViewById(R.id.stock_holder_account);
		transferDirection = (EditText)findViewById(R.id.transfer_drection);	
		stockCodeTxt = (EditText)findViewById(R.id.stock_code);
		stockNameTxt = (EditText)findViewById(R.id.stock_name);
		quatityTxt = (EditText)findViewById(R.id.quantity_text);
		maxTxt = (EditText)findViewById(R.id.label_max);
		allBtn = (Button)findViewById(R.id.btn_all);
		
		directions = getResources().getStringArray(R.array.trans_steps_cc);
			
		TCRS tcs = SystemHUB.getTradeLoginRes();
		tcs.moveFirst();
		// Every login record is checked. If several carry the bundle's secuid, the last one sets
		// the holder text and accInfo, and the loop leaves the cursor at end of data.
		while (!tcs.IsEof()) {
			String market = tcs.toString("market");
			String marketName = tcs.toString("~market");
			String secuid = tcs.toString("secuid");
			
			if (secuid.equals(bl.getString("secuid"))) {
				stockHolder.setText(marketName + secuid);
				accInfo = "market=" + market + "&secuid=" + secuid;
			}
			
			tcs.moveNext();
		}	
		// busiflag is the spinner position chosen in CollateralTransferQuery, whose adapter is
		// built from this same array, so the index picks the matching direction name; for example,
		// 1 gives the second entry.
		transferDirection.setText(directions[bl.getInt("busiflag")]);
		stockCodeTxt.setText(bl.getString("stkcode"));
		stockNameTxt.setText(bl.getString("stkname"));
		maxTxt.setText(bl.getString("balance"));
		allBtn.setOnClickListener(new Button.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The all button copies the displayed maximum into the quantity field.
				if (maxTxt.getText() != null)
					quatityTxt.setText(maxTxt.getText());
			}
		});
		stockCodeTxt.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// A lookup goes out each time the text length becomes exactly six, e.g. on the
				// sixth digit of 123456; a fifth or seventh character sends nothing.
				if (stockCodeTxt.getText().length() == 6) {
					makeRequest();
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		
		// Called last, so focus lands on the code field when the bundle code is not six characters
		// long, or on the quantity field when it is and no quantity is set.
		setFocus();		
	}

	/** Looks a typed code up for this direction. */
	@Override
	public Object buildRequestData() {
		// Same rewind as in buildTradeReqURL, needed because the onCreate scan ends at end of
		// data.
		TCRS tcs = SystemHUB.getTradeLoginRes();
		if (tcs.IsEof())
			tcs.moveFirst();
		// The whole screen URL is embedded, so its creditflag and creditid go with the lookup,
		// followed by the shared trade info, the fundid and the typed code.
		return "tc_mfuncno=500&tc_sfuncno=4&" + m_strReqUrl + "&" + SystemHUB.m_tradeInfo
				+ "&fundid=" + tcs.toString("fundid") + "&stkcode=" + stockCodeTxt.getText();
	}

	@Override
	public void fillContent() {
		// Runs on the FILL_CONTENT message from parseRequestData; strName and strNum hold what the
		// last reply with records left, or null before any such reply.
		stockNameTxt.setText(strName);
		maxTxt.setText(strNum);
		setFocus();
	}

	public void setView(){
		
	}	
	/**
	 * 解析请求返回的数据
	 */
	@Override
	public void parseRequestData(byte[] reqData, boolean isRequestErr) {
		
		// The base class handles the reply first; the checks below only decide what this screen
		// shows.
		super.parseRequestData(reqData, isRequestErr);
		
		// On a transport error or a reply error, the alert is shown and FILL_CONTENT is not sent,
		// so the fields keep their values.
		if (isRequestErr) {
			DialogParam param = new DialogParam();
			param.clear();
			param.setActivity(0);
			param.setReqCode(0);
			param.setTitleId(R.string.kind_hint);
			param.setMsg(SystemHUB.getCommServ().getErrorMessage());
			param.setMainThread(false);
			showAlert(param);
			return;
		}
		
		TCRS tcrs = new TCRS(reqData);

		if (tcrs.IsError()) {
			DialogParam param = new DialogParam();
			param.clear();
			param.setActivity(0);
			param.setReqCode(0);
			param.setTitleId(R.string.kind_hint);
			param.setMsg(tcrs.getErrMsg());
			param.setMainThread(false);
			showAlert(param);
			return;
		}
			
		// Only the first reply record is read.
		if (!tcrs.IsEof()) {
			strName = tcrs.toString("stkname");
			strNum = tcrs.toString("num");
			strMarket = tcrs.toString("market");
		}else{
			// An empty reply still falls through to FILL_CONTENT below, which refills the name and
			// max fields with the previous strName and strNum.
			DialogParam param = new DialogParam();
			param.clear();
			param.setActivity(0);
			param.setReqCode(0);
			param.setTitleId(R.string.kind_hint);
			param.setMsg("无此股票数据");
			param.setMainThread(false);
			showMessage(param);
		}
		
		basicHandler.sendEmptyMessage(FILL_CONTENT);
	}
	
	// 设置焦点
	public void setFocus(){
			// 代码不足6位，焦点置于代码
			if(stockCodeTxt.getText().length() != 6){
				stockCodeTxt.requestFocus();
				return;
			}
			// 代码在手，数量次之
			if(quatityTxt.getText().length() == 0){
				quatityTxt.requestFocus();
				return;
			}
	}
}
