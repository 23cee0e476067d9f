/*
 * Drives a bank-balance query through the numeric states in m_State. makeRequest first loads the
 * account's bank list, either from the reply cached in SystemHUB.YH_data or by sending a request
 * whose answer arrives in parseRequestData. parseResponse keeps only rows of function kind 4 in
 * m_bankVector and moves to rtnBankInfo, after which fillContent loads the spinners and
 * onItemSelected decides whether a bank password is needed. A button press then moves to
 * reqBalance and sends the query that buildRequestData assembles. Its reply shows a serial number
 * or a generic notice, and the state ends at back.
 */
package com.lorvoza.android.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.talvirex.protocol.ENOBodyCodec;
import com.talvirex.utils.TCRS;
import com.lorvoza.android.param.DialogParam;
import com.lorvoza.android.system.SystemHUB;

import java.util.ArrayList;
import java.util.List;

public class BankBalanceQuery extends BasicActivity implements android.widget.AdapterView.OnItemSelectedListener {

	public final static int init = 0;
	public final static int reqBankInfo = 1;
	public final static int rtnBankInfo = 2;
	public final static int reqBalance = 3;
	public final static int PLOT = 4;
	public final static int back = -1;
	/**
	 * Moves init, reqBankInfo, rtnBankInfo, reqBalance in that order, or jumps to back once a
	 * reply ends the flow or no bank qualifies; the other methods branch on it.
	 */
	public int m_State;

	public Spinner bank, currency;
	public List<String> bankNames = new ArrayList<String>();
	public List<String> bankCodes = new ArrayList<String>();
	/**
	 * Parallel to currencyCodes: a name's spinner position is the index of its code, so picking
	 * the third name sends moneytype=2.
	 */
	public String[] currencyNames = { "人民币", "港币", "美元" };
	public String[] currencyCodes = { "0", "1", "2" };

	public LinearLayout pwdLine;
	public EditText m_txtPWD;
	/**
	 * 1 when the selected bank needs a password; set only by onItemSelected, which turns negative
	 * flags into 0.
	 */
	public int m_yhmmFlag;
	public String m_stryhdm;
	public String m_stryhmc;
	/**
	 * Holds one entry per qualifying bank in reply order; bankNames, bankCodes and the bank
	 * spinner use the same indexes.
	 */
	public List<userBankInfo> m_bankVector;

	public class userBankInfo {
		public String bankCode;
		public String bankname;
		public int bankFlag;
		public int funkFlag;
		public String moneyType;

		public userBankInfo(String code, String name, int bankFlg, int stockFlg,
				String type) {
			bankCode = code;
			bankname = name;
			bankFlag = bankFlg;
			funkFlag = stockFlg;
			moneyType = type;
		}
	}

	@Override
	public void btn0OnClick() {
		// Presses before the bank list is in, or after the flow ended, do nothing; an empty
		// password is refused only when the selected bank demands one.
		if (m_State == rtnBankInfo) {
			if (m_yhmmFlag == 1 && m_txtPWD.getText().length() == 0) {
				showMessage("请输入密码！");
			} else {
				this.makeRequest();
			}
		}
	}

	@Override
	public Object buildRequestData() {
		String data = "";
		if (m_State == reqBankInfo) {
			data += SystemHUB.getTradeReq(20);
		} else if (m_State == reqBalance) {
			data += SystemHUB.getTradeReq(67);
			// ArrayAdapter item ids equal positions, so the selected id indexes the parallel code
			// arrays directly.
			data += "&moneytype=" + currencyCodes[(int) currency.getSelectedItemId()];
			data += "&fundpwd=";
			data += "&bankcode=" + bankCodes.get((int) bank.getSelectedItemId());
			data += "&bankpwd=";
			// Without the flag, bankpwd is still sent, with an empty value.
			if (m_yhmmFlag == 1) {
				data += this.m_txtPWD.getText();
			}
		}
		return data;
	}

	@Override
	public void fillContent() {
		// Appends to bankNames and bankCodes, keeping their indexes aligned with m_bankVector.
		for (int i = 0; i < m_bankVector.size(); i++) {
			userBankInfo o = m_bankVector.get(i);
			bankNames.add(o.bankname);
			bankCodes.add(o.bankCode);
		}

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, bankNames);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		bank.setAdapter(adapter);

		ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, currencyNames);
		adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		currency.setAdapter(adapter1);

	}

	@Override
	public void makeRequest() {
		if (m_State == init) {
			byte cmd = 0;
			if (m_isEncryptData) {
				cmd = ENOBodyCodec.ENCRYPT_BLOWFISH;
			}

			// A bank list already fetched by this screen or by BankTransfer is reused without a
			// network call; the state is set first because parseResponse only parses in
			// reqBankInfo.
			if (SystemHUB.YH_data != null) {
				m_State = reqBankInfo;
				this.parseResponse(SystemHUB.YH_data);
			} else {
				m_State = reqBankInfo;
				this.showMessage("正在请求银行信息...");
				SystemHUB.getCommServ().setCommand(this, this, this, cmd, true);
			}

		} else if (m_State == rtnBankInfo) {
			// The state changes before super.makeRequest, so any buildRequestData call from then
			// on produces the balance query rather than the bank list request.
			m_State = reqBalance;
			super.makeRequest();
		}
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle, R.layout.banktransfer);

		m_isFirstShow = false;
		m_strReqUrl = "tc_mfuncno=500";
		m_isEncryptData = true;
		
		m_State = init;
		m_yhmmFlag = 0;
		m_bankVector = new java.util.ArrayList<userBankInfo>();

		bank = (Spinner) findViewById(R.id.Spinner1);
		currency = (Spinner) findViewById(R.id.Spinner2);
		m_txtPWD = (EditText) findViewById(R.id.EditText1);
		pwdLine = (LinearLayout)findViewById(R.id.LinearLayout1);
		pwdLine.setVisibility(LinearLayout.GONE);
		
		bank.setOnItemSelectedListener(this);

	}

	public void parseResponse(byte[] data) {
		if (m_State == reqBankInfo) {
			TCRS rs = new TCRS(data);
			m_stryhdm = null;
			// Keeps a row only if column 3 is 4 and its column 0 code differs from the last kept
			// code; two consecutive rows for code A add A once, though A can be added again after
			// another code.
			while (!rs.IsEof()) {
				int con = Integer.parseInt(rs.toString(3));
				String tmp = rs.toString(0);

				if (con == 4 && !tmp.equals(m_stryhdm)) {// 余额查询
					m_stryhdm = tmp;
					m_stryhmc = rs.toString(1);
					userBankInfo b = new userBankInfo(rs.toString(0),
							rs.toString(1),
							Integer.parseInt(rs.toString(5)),
							Integer.parseInt(rs.toString(4)),
							rs.toString(2));
					m_bankVector.add(b);
				}
				rs.moveNext();
			}

			// No qualifying bank ends the flow: state back stops btn0OnClick from sending, and the
			// warning is shown.
			if (m_bankVector.size() < 1) {
				m_State = back;
			    
				DialogParam param = new DialogParam();
				param.clear();
				param.setActivity(0);
				param.setReqCode(0);
				param.setTitleId(R.string.Warning);
				param.setMsg("该账户不支持银行余额查询");
				param.setMainThread(false);
				showAlert(param);
			} else {
				m_State = rtnBankInfo;
			}
		}
		// Posted in every case, so the spinners are filled even when the list is empty.
		basicHandler.sendEmptyMessage(FILL_CONTENT);
	}

	public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
			long arg3) {
		// arg3 is the row id, which ArrayAdapter sets equal to the position, so it indexes
		// m_bankVector.
		userBankInfo o = m_bankVector.get((int) arg3);
		m_yhmmFlag = (o.bankFlag > -1 ? o.bankFlag : 0);
		if (m_yhmmFlag == 1) {
			this.pwdLine.setVisibility(LinearLayout.VISIBLE);
		} else {
			this.pwdLine.setVisibility(LinearLayout.GONE);
		}

	}

	public void onNothingSelected(AdapterView<?> arg0) {

	}
	
	public void parseRequestData(byte[] data, boolean error) {
		super.parseRequestData(data, error);
		// Transport failure shows the comm service's message and leaves m_State unchanged, unlike
		// the server-error branch below.
		if (error) {
			DialogParam param = new DialogParam();
			param.clear();
			param.setActivity(back);
			param.setReqCode(0);
			param.setTitleId(R.string.Warning);
			param.setMsg(SystemHUB.getCommServ().getErrorMessage());
			param.setMainThread(false);
			showAlert(param);
		} else {
			TCRS rs = new TCRS(data);
			if (rs.IsError()) {
				DialogParam param = new DialogParam();
				param.clear();
				param.setActivity(back);
				param.setReqCode(0);
				param.setTitleId(R.string.Warning);
				param.setMsg(rs.getErrMsg());
				param.setMainThread(false);
				showAlert(param);
				m_State = back;
			} else {
				if (m_State == reqBankInfo) {
					// Caches the raw bank list for later screens; parseResponse then moves the
					// state off reqBankInfo, so the reqBalance test below cannot match in the same
					// call.
					SystemHUB.YH_data = data;
					parseResponse(data);
				}
				if (m_State == reqBalance) {
					
					// A reply with a record carries the serial number in column 0; an empty reply
					// is still reported as submitted.
					if (!rs.IsEof()) {
						DialogParam param = new DialogParam();
						param.clear();
						param.setActivity(back);
						param.setReqCode(0);
						param.setTitleId(R.string.TransactionConfirm);
						param.setMsg("流水号为" + rs.getString(0) + " 请到转帐查询功能查询");
						param.setMainThread(false);
						showAlert(param);
					} else {
						DialogParam param = new DialogParam();
						param.clear();
						param.setActivity(back);
						param.setReqCode(0);
						param.setTitleId(R.string.TransactionConfirm);
						param.setMsg("已提交,请到转帐查询功能查询");
						param.setMainThread(false);
						showAlert(param);
					}
					m_State = back;
				}

			}
		}
	}
}
