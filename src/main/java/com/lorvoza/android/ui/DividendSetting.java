/*
 * Lets the user pick a fund and a dividend method and submit that choice, driven by the m_nState
 * state machine. onCreate fills the spinners from the fund-list and quote records cached in
 * SystemHUB. changeState picks the next step from whichever of those is missing, makeRequest sends
 * it, and buildRequestData forms the body for the current state. parseRequestData stores each
 * reply back into SystemHUB and posts FILL_CONTENT, whose handler advances the state again: fund
 * list first, then quotes, then the setting request that btn0OnClick starts.
 */
package com.lorvoza.android.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.talvirex.protocol.ENOBodyCodec;
import com.talvirex.utils.TCRS;
import com.lorvoza.android.param.DialogParam;
import com.lorvoza.android.system.SystemHUB;

import java.util.ArrayList;
import java.util.List;

/**
 * 基金分红方式设置
 */
public class DividendSetting extends BasicActivity {
	public Spinner fundNameSpinner;
	public Spinner methodSpinner;
	public EditText fundCodeText;
	public EditText netValueText;
	public String fundCode;
	public String netValue;
	public int selectionId;
	
	/**
	 * Parallel lists: entry i of fundNameList and fundCodeList describe the same fund, and the
	 * spinner position indexes both.
	 */
	public List<String> fundNameList = new ArrayList<String>();
	public List<String> fundCodeList = new ArrayList<String>();
	public String[] methods = {"红利转投", "现金分红"};
	public String[] methodCodes = {"0", "1"};
	/**
	 * Values held in m_nState: fundReq means the list is needed, fundReqSend that its request is
	 * out, fundReqOk that quotes are needed, HQReq that the quote request is out, and setReq that
	 * only the setting request remains.
	 */
	public static final int fundReq = 0;
	public static final int fundReqSend = 1;
	public static final int fundReqOk = 2;
	public static final int HQReq = 3;
	public static final int setReq = 4;
	public TCRS m_tFundlist = null;
	public TCRS m_tFundHq = null;
	public int m_nState;
	/**
	 * Set after any failed reply, and changeState never leaves it, so the load chain stops;
	 * btn0OnClick still overwrites it with setReq.
	 */
	public static final int error = -1;
	
	/**
	 * Defaults to setReq and falls back to the first missing piece. Example: a cached list of 3
	 * records with no quotes gives fundReqOk, while a list of 0 records stays at setReq, so no
	 * quote request is made.
	 */
	public void changeState() {
		// 状态机控制
		if (m_nState == error) return;
		m_nState = setReq;
		if (m_tFundlist == null) {
			m_nState = fundReq;
			return;
		}
		if ((m_tFundHq == null)&&(m_tFundlist.getRecords()>0)) {
			m_nState = fundReqOk;
			return;
		}
	}

	@Override
	public Object buildRequestData() {
		if (m_nState == fundReqSend) {
			return SystemHUB.getTradeReq(41);
		} else if(m_nState==HQReq) {
			// Joins every fund code with commas. Example: codes 000001 and 000002 give
			// count=2&ofcode=000001,000002, since the length>1 test adds a comma from the second
			// code on.
			String ofcodes="";
			m_tFundlist.moveFirst();
			while(!m_tFundlist.IsEof()) {
				if (ofcodes.length()>1) {
					ofcodes = ofcodes + ",";
				}
				ofcodes = ofcodes + m_tFundlist.toString("ofcode");
				m_tFundlist.moveNext();
			}
			m_tFundlist.moveFirst();
			return "tc_mfuncno=504&tc_sfuncno=24&count="+m_tFundlist.getRecords()+"&ofcode="+ofcodes;
		} else if (m_nState == setReq) {
			// Example: method position 1 (现金分红) sends dividmethod=1 for the code typed in
			// fundCodeText.
			return SystemHUB.getTradeReq(39) +
			"&ofcode="+fundCodeText.getText()+"&dividmethod="+methodCodes[methodSpinner.getSelectedItemPosition()];
		}
		return null;
	}
	
	@Override
	public void btn0OnClick() {
		// Only a six-character code is submitted; any other length makes the click do nothing.
		if (fundCodeText.getText().length() == 6) {
			m_nState = setReq;
			// the dividend order itself (makeRequest only loads the lists)
			SystemHUB.getCommServ().setCommand(this, this, this, ENOBodyCodec.ENCRYPT_BLOWFISH, true);
			SystemHUB.RequestState = 1;
			basicHandler.sendEmptyMessage(SHOW_PROGRESS);
		}
	}
	
	@Override
	public void fillContent() {
		// After a quote reply only the net value changes, so the spinner is kept and changeState
		// moves on to setReq.
		if (m_nState == HQReq) {
			netValueText.setText(this.netValue);
			changeState();
			return;
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, fundNameList);   
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		fundNameSpinner.setAdapter(adapter);
		// After a fund-list reply this yields fundReqOk when the list has records and no quotes
		// are held, so makeRequest sends the quote request; otherwise makeRequest does nothing.
		changeState();
		makeRequest();
	}

	@Override
	public void makeRequest() {
		// 状态机控制
		if(m_nState == fundReq) {
			m_nState = fundReqSend;
			SystemHUB.getCommServ().setCommand(this, this, this, ENOBodyCodec.ENCRYPT_BLOWFISH, true);
			SystemHUB.RequestState = 1;
			basicHandler.sendEmptyMessage(SHOW_PROGRESS);		
		} else if(m_nState == fundReqOk) {
			m_nState = HQReq;
			SystemHUB.getCommServ().setCommand(this, this, this, (byte) 0, true);
			SystemHUB.RequestState = 1;
			basicHandler.sendEmptyMessage(SHOW_PROGRESS);
		}
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle, R.layout.dividendsetting);
		
	    fundNameSpinner = (Spinner)findViewById(R.id.fundNameSpinner);
	    methodSpinner = (Spinner)findViewById(R.id.methodSpinner);
	    fundCodeText = (EditText)findViewById(R.id.fundCodeText);
	    netValueText = (EditText)findViewById(R.id.netValueText);
	    m_isFirstShow = false;
	    
	    m_tFundlist = SystemHUB.getFundList();
	    m_tFundHq = SystemHUB.getFundHQ();
	    changeState();
	    if (m_tFundlist != null) {
	    	// An empty list gets one placeholder with an empty code, so get(0) below finds an
	    	// entry and getNetValue skips the lookup for it.
	    	if (m_tFundlist.getRecords()<=0) {
	    		fundNameList.add("没有相关基金");
	    		fundCodeList.add("");
	    	} else {
	    		m_tFundlist.moveFirst();
			    while(!m_tFundlist.IsEof()) {
			    	fundNameList.add(m_tFundlist.toString("ofname"));
			    	fundCodeList.add(m_tFundlist.toString("ofcode"));
			    	m_tFundlist.moveNext();
			    }
	    	}
		    String code = fundCodeList.get(0);
		    fundCodeText.setText(code);
		    netValueText.setText(getNetValue(code));
		    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, fundNameList);   
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			fundNameSpinner.setAdapter(adapter);
	    }
	    fundNameSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				onFundItemClick((int)id);
			}
			public void onNothingSelected(AdapterView<?> parent) {

			}
	    });

	    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, methods);   
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		methodSpinner.setAdapter(adapter);
	}
	
	public void onFundItemClick(int selectionId) {
		this.selectionId = selectionId;
		String code = fundCodeList.get(selectionId);
		fundCodeText.setText(code);
		netValueText.setText(getNetValue(code));
	}
	/**
	 * Scans the quote records for a TradingCode equal to code and stores its UnitNetValue in
	 * netValue. An empty code, missing quotes or no match return the previous netValue unchanged,
	 * which is null before any match.
	 */
	public String getNetValue(String code) {
		if (!"".equals(code)) {
			if (m_tFundHq != null) {
				m_tFundHq.moveFirst();
				while(!m_tFundHq.IsEof()) {
					if (code.equals(m_tFundHq.toString("TradingCode"))) {
						netValue = m_tFundHq.toString("UnitNetValue");
						break;
					}
					m_tFundHq.moveNext();
				}
				m_tFundHq.moveFirst();
			}
		}
		return netValue;
	}
	
	@Override
	public void parseRequestData(byte[] raw, boolean isRawError) {
		super.parseRequestData(raw, isRawError);
		// A transport failure and a server error reply both show an alert and set error, halting
		// the load chain.
		if (isRawError) {
			DialogParam param = new DialogParam();
			param.clear();
			param.setActivity(0);
			param.setReqCode(0);
			param.setTitleId(R.string.promp);
			param.setMsg(SystemHUB.getCommServ().getErrorMessage());
			param.setMainThread(false);
			showAlert(param);
			m_nState = error;
			return;
		}
		TCRS t =new TCRS(raw);
		if(t.IsError()) {
			DialogParam param = new DialogParam();
			param.clear();
			param.setActivity(0);
			param.setReqCode(0);
			param.setTitleId(R.string.promp);
			param.setMsg(t.getErrMsg());
			param.setMainThread(false);
			showAlert(param);
			m_nState = error;
			return;
		}
		if (m_nState == fundReqSend) {
			m_tFundlist = t;
			SystemHUB.setFundList(m_tFundlist);
			fundNameList.clear();
			fundCodeList.clear();
			if (m_tFundlist.getRecords()<=0) {
	    		fundNameList.add("没有相关基金");
	    		fundCodeList.add("");
	    	} else {
				while(!m_tFundlist.IsEof()) {
			    	fundNameList.add(m_tFundlist.toString("ofname"));
			    	fundCodeList.add(m_tFundlist.toString("ofcode"));
			    	m_tFundlist.moveNext();
			    }
				m_tFundlist.moveFirst();
	    	}
			
			fundCode = fundCodeList.get(0);
			this.getNetValue(fundCode);
		} else if (m_nState == HQReq) {
			m_tFundHq = t;
			SystemHUB.setFundHQ(m_tFundHq);
			// Uses the fund chosen so far, which is position 0 unless the user picked another, to
			// refresh netValue for fillContent.
			this.getNetValue(fundCodeList.get(selectionId));
		} else {
			DialogParam param = new DialogParam();
			param.clear();
			param.setActivity(0);
			param.setReqCode(0);
			param.setTitleId(R.string.cmd_prom);
			param.setMsg("设置已提交，请在当日委托中查询。");
			param.setMainThread(false);
			showAlert(param);
			return;
		}
		
		basicHandler.sendEmptyMessage(FILL_CONTENT);
	}
}
