/*
 * Fund redemption form: it loads a fund list (name, code and available share per row) into a
 * spinner, looks up each fund's unit net value and status, and sends the entered amount to a
 * confirmation screen. m_nState drives two chained requests. makeRequest moves fundReq to
 * fundReqSend for the encrypted list query (trade request 41), and when the list has rows but no
 * quote set is cached, parseRequestData sets fundHqReq so that fillContent issues the quote
 * request for every listed code. The list and the quotes are shared through SystemHUB, and both
 * are read by moving record-set cursors, which are rewound to the first row after each scan.
 */
package com.lorvoza.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.talvirex.utils.TCRS;
import com.lorvoza.android.R;
import com.lorvoza.android.param.DialogParam;
import com.lorvoza.android.system.SystemHUB;

import java.util.ArrayList;
import java.util.List;

public class FundRedemption extends BasicActivity {
	public Spinner fundNameSpinner;
	public List<String> fundNames = new ArrayList<String>();
	public List<String> fundCodes = new ArrayList<String>();
	public EditText fundCodeText;
	public EditText fundStateText;
	public EditText netValueText;
	public EditText redemptionText;
	public EditText avialableShareText;
	public Spinner methodSpinner;
	public String netValue;
	public String fundState;
	public String fundCode;
	public String fundName;
	public String avialableShare;
	public int method;
	
	/**
	 * Request states kept in m_nState; in error or fundReqOk, buildRequestData returns null.
	 */
	public static final int error = -1;
	public static final int fundReq = 0;
	public static final int fundReqSend = 1;
	public static final int fundReqOk = 2;
	public static final int maxTypeReq = 3;
	
	public static final int fundHqReq = 4;
	public static final int fundHqReqSend = 5;
	
	public int m_nState;
	
	/**
	 * Quote record set searched by TradingCode; when SystemHUB already holds one, the quote
	 * request is skipped.
	 */
	public TCRS m_tFundHq = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.fund_redemption);
		
		fundNameSpinner = (Spinner)findViewById(R.id.fundName);
		fundNameSpinner.setOnItemSelectedListener(new OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos,
					long id) {
				onFundItemClick((int)id);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		fundCodeText = (EditText)findViewById(R.id.fundCode);
		fundStateText = (EditText)findViewById(R.id.fundState);
		netValueText = (EditText)findViewById(R.id.netValue);
		redemptionText = (EditText)findViewById(R.id.redemptionAmount);
		avialableShareText = (EditText)findViewById(R.id.avialableShare);
		methodSpinner = (Spinner)findViewById(R.id.method);
		// Spinner positions 0 and 1 pair with methodCodes "0" and "1" when the confirmation
		// request is built.
		ArrayAdapter<String> methodAdapter1 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, new String[]{"取消", "顺延"});
		methodAdapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		methodSpinner.setAdapter(methodAdapter1);
		m_nState = fundReq;
		
		m_tFundHq = SystemHUB.getFundHQ();
		// The cached fund list is cleared, so this screen reads the list from its own reply, while
		// any cached quotes are kept.
		SystemHUB.setFundList(null);
	}
	
	@Override
	public Object buildRequestData() {
		// Called after makeRequest has advanced the state, so only the two Send states build a
		// request.
		if (m_nState == fundReqSend) {
			return SystemHUB.getTradeReq(41);
		} else if (m_nState == fundHqReqSend) {
			// Joins the listed codes with commas: for example, 000001 and 000002 give
			// ofcode=000001,000002 and count=2. The cursor is rewound afterwards so later readers
			// start at row 0.
			TCRS rs = SystemHUB.getFundList();
			rs.moveFirst();
			String strfund = "";
			while(!rs.IsEof()) {
				if (strfund.length() > 1) {
					strfund = strfund + ",";
				}
				strfund = strfund + rs.toString("ofcode");
				rs.moveNext();
			}
			rs.moveFirst();
			return "tc_mfuncno=504&tc_sfuncno=24&count=" + rs.getRecords() + "&ofcode=" + strfund;
		}

		return null;
	}
	
	@Override
	public void fillContent() {
		// fundHqReq here means the list arrived without cached quotes, so the quote request is
		// chained instead of rendering.
		if (m_nState == fundHqReq) {
			makeRequest();
		} else {
			ArrayAdapter<String> fundNameAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, fundNames);
			fundNameAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			fundNameSpinner.setAdapter(fundNameAdapter);
			getNetValue(fundCode);
			netValueText.setText(netValue);
			fundStateText.setText(fundState);
			avialableShareText.setText(avialableShare);
			redemptionText.requestFocus();
		}
	}
	
	@Override
	public void makeRequest() {
		// The list request is sent encrypted; each state moves to its Send value before
		// super.makeRequest runs.
		if (m_nState == fundReq) {
			m_nState = fundReqSend;
			m_isEncryptData = true;
		} else if (m_nState == fundHqReq) {
			m_nState = fundHqReqSend;
		}
		super.makeRequest();
	}
	
	@Override
	public void parseRequestData(byte[] data, boolean isError) {
		super.parseRequestData(data, isError);
		if (isError) {
			DialogParam msg = new DialogParam();
			msg.clear();
			msg.setActivity(0);
			msg.setReqCode(0);
			msg.setTitleId(R.string.main_menu_prompt);
			msg.setMsg(SystemHUB.getCommServ().getErrorMessage());
			msg.setMainThread(false);
			showAlert(msg);
			m_nState = error;
			return;
		}
		TCRS rs = new TCRS(data);
		if (rs.IsError()) {
			DialogParam msg = new DialogParam();
			msg.clear();
			msg.setActivity(0);
			msg.setReqCode(0);
			msg.setTitleId(R.string.main_menu_prompt);
			msg.setMsg(rs.getErrMsg());
			msg.setMainThread(false);
			showAlert(msg);
			m_nState = error;
			return;
		}
		// The list reply fills parallel name and code lists in row order, so one spinner position
		// indexes both. With no rows, a placeholder name and an empty code keep the spinner
		// non-empty.
		if (m_nState == fundReqSend) {
			SystemHUB.setFundList(rs);
			if (rs.getRecords() > 0) {
				while (!rs.IsEof()) {
					fundNames.add(rs.toString("ofname"));
					fundCodes.add(rs.toString("ofcode"));
					rs.moveNext();
				}
				// Rewinds to row 0 so the first fund becomes the default code and available share.
				rs.moveTo(0);
				fundCode = rs.toString("ofcode");
				avialableShare = rs.toString("ofavl");
				getNetValue(fundCode);
			} else {
				fundNames.add("没有相关基金");
				fundCodes.add("");
				fundCode = "";
			}
			m_nState = fundReqOk;
			// Quotes are requested only when the list has funds and no quote set is cached.
			if (SystemHUB.getFundList().getRecords() > 0 && m_tFundHq == null) {
				m_nState = fundHqReq;
			}
		} else if (m_nState == fundHqReqSend) {
			// The quote reply is stored locally and in SystemHUB, and the current fund's net value
			// and status are looked up again.
			m_tFundHq = rs;
			SystemHUB.setFundHQ(rs);
			getNetValue(fundCode);
		}
		basicHandler.sendEmptyMessage(FILL_CONTENT);
	}
	
	@Override
	public void btn0OnClick() {
		// Both the code and the amount must be filled in. The request string carries the code, an
		// empty tacode, the amount, the method code and the selected fund name.
		if ("".equals(fundCodeText.getText().toString()) || "".equals(redemptionText.getText().toString())) {
			showMessage("请正确填写信息！");
			return;
		}
		Intent intent = SystemHUB.genIntent("fundconfirm",
			-1, "交易确认",
			SystemHUB.getTradeReq(36) + "&ofcode=" 
				+ fundCodeText.getText() + "&tacode=&orderqty=" 
				+ redemptionText.getText() + "&redeemtype="
				+ methodCodes[methodSpinner.getSelectedItemPosition()] + "&fundname="
				+ fundNames.get(fundNameSpinner.getSelectedItemPosition()),
			this);
		// The confirmation screen returns under REDIRECT, and redirect finishes this screen when
		// it reports result 1.
		intent.putExtra("act", FundOperationConfirm.SH);
		this.startActivityForResult(intent, REDIRECT);
	}

	@Override
	public void btn1OnClick() {
	}

	public void onFundItemClick(int position) {
		// When the list has no rows, selecting the placeholder entry fills in nothing.
		TCRS rs = SystemHUB.getFundList();
		if (rs.getRecords() < 1) {
			return;
		}
		rs.moveTo(position);
		fundCodeText.setText(rs.toString("ofcode"));
		getNetValue(rs.toString("ofcode"));
		netValueText.setText(netValue);
		fundStateText.setText(fundState);
		avialableShareText.setText(rs.toString("ofavl"));
		redemptionText.requestFocus();
	}
	
	/**
	 * Scans the quote set linearly for a matching TradingCode and, on a match, sets netValue and
	 * fundState; otherwise both keep their earlier values. An empty code or a missing quote set
	 * returns at once, and the cursor is left at the first row.
	 */
	public void getNetValue(String fundCode) {
		if ("".equals(fundCode) || m_tFundHq == null) {
			return;
		}
		m_tFundHq.moveFirst();
		while (!m_tFundHq.IsEof()) {
			if (fundCode.equals(m_tFundHq.toString("TradingCode"))) {
				netValue = m_tFundHq.toString("UnitNetValue");
				fundState = m_tFundHq.toString("FundStatus");
				break;
			}
			m_tFundHq.moveNext();
		}
		m_tFundHq.moveFirst();
	}
	
	@Override
	public void redirect(int reqCode, int resultCode, Intent data) {
		if (resultCode == 1) {
			finish();
		}
	}
	
	public final String[] methodCodes = new String[] {
		"0", "1"
	};
}
