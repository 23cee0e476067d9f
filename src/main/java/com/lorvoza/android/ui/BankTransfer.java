/*
 * Gathers the inputs for a transfer between bank and securities account and hands them to
 * TransactionConfirm. The direction comes from the launching intent's TYPE extra and becomes
 * tranType, which selects the bank-list rows whose column 3 equals 1 or 2. makeRequest reads the
 * bank list from SystemHUB.YH_data when cached (shared with BankBalanceQuery) or requests it,
 * parseRequestData caches the reply, and parseResponse builds bankList before fillContent loads
 * the spinners and password label. reqStatus orders these steps: 0 before loading, 1 while
 * parsing, 2 once loaded, 5 when the reply has no records.
 */
package com.lorvoza.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.talvirex.protocol.ENOBodyCodec;
import com.talvirex.utils.TCRS;
import com.lorvoza.android.param.DialogParam;
import com.lorvoza.android.system.SystemHUB;

import java.util.ArrayList;
import java.util.List;

public class BankTransfer extends BasicActivity  {

	public final static int FUNC_BANK_TO_STOCK = 1;
	public final static int FUNC_STOCK_TO_BANK = 2;

	public final static String TYPE = "t";
		
	public int type = FUNC_BANK_TO_STOCK;
	
	/**
	 * btn0OnClick acts only above 1, that is after parsing finished, including the no-records
	 * status 5.
	 */
	public int reqStatus;
	public int tranType;
	
	public Spinner bank;
	public List<String> bankNames = new ArrayList<String>();
	public List<String> bankCodes = new ArrayList<String>();
	public TextView pwdTitle;
	public EditText password;
	public Spinner currency;
	public String[] currencyNames = { "人民币", "港币", "美元" };
	public String[] currencyCodes = { "0", "1", "2" };
	public EditText amount;
	
	/**
	 * Copies of funkFlag and bankFlag for the bank matched in fillContent, with negative values
	 * turned into 0.
	 */
	public int stockAccountFlg;
	public int bankAccountFlg;
	
	/**
	 * Filled by parseResponse with one entry per kept row in reply order; bankNames and bankCodes
	 * share its indexes.
	 */
	public List<userBankInfo> bankList = new ArrayList<userBankInfo>();
	
	public class userBankInfo {
		public String bankname;
		public String bankcode;
		public int bankFlag;
		public int funkFlag;
		public String moneyType;

		public userBankInfo(String bankCode, String name, int bankFlg, int stockFlg, String type) {
			bankcode = bankCode;
			bankname = name;
			bankFlag = bankFlg;
			funkFlag = stockFlg;
			moneyType = type;
		}
	}
	
	public String bankName;
	/**
	 * After parsing, holds the code of the last bank kept, which fillContent preselects.
	 */
	public String bankCode;
	public String currencyCode;
	
	@Override
	public void accView(int viewId) {

	}

	@Override
	public void btn0OnClick() {
		if (reqStatus > 1) {
			if (this.bankAccountFlg == 1 && this.tranType == FUNC_BANK_TO_STOCK) {
				password.getText().toString();
			}
			if (this.stockAccountFlg == 1 && this.tranType == FUNC_STOCK_TO_BANK) {
				password.getText().toString();
			}
			// The amount must be non-empty and pass SystemHUB.CheckPrice; the password is required
			// for both directions.
			if (amount.getText().length() == 0 || !SystemHUB.CheckPrice(amount.getText().toString())) {
				showMessage(R.string.BankTransferWarning);
				return;
			}
			if (password.getText().length() == 0) {
				showMessage(R.string.BankTransferWarning);
				return;
			}
			
			int pos = bank.getSelectedItemPosition();
			// No bank of the account offers this transfer: the list is empty and nothing is selected.
			if (pos < 0) {
				showMessage("该账户未开通转账银行，不能转账");
				return;
			}
			Intent intent = new Intent();
			// Spinner positions index the parallel name, code and currency arrays, so currency
			// position 1 sends c=1.
			intent.putExtra("t", tranType);
			intent.putExtra("bn", bankNames.get(pos)); // 银行名称
			intent.putExtra("bc", bankCodes.get(pos));
			intent.putExtra("p", password.getText().toString());
			intent.putExtra("a", amount.getText().toString());
			intent.putExtra("c", currencyCodes[currency.getSelectedItemPosition()]);// 交易币种
			intent.setClass(BankTransfer.this, TransactionConfirm.class);
			startActivityForResult(intent, REDIRECT);
		}
	}

	@Override
	public Object buildRequestData() {
		String data = "";
		
		if (reqStatus == 0) {
			data += SystemHUB.getTradeReq(20);
		}
		return data;
	}

	@Override
	public void fillContent() {
		// The name lists are filled only while the spinner is still empty, so a second fill does
		// not duplicate entries; the adapter is rebuilt either way.
		boolean needFillBankList = bank.getCount()<1;
		int index = 0;
		for (int i = 0; i < bankList.size(); i++) {
			userBankInfo o = bankList.get(i);
			// Every entry whose code equals bankCode updates index and flags, so the last match
			// wins.
			if (o.bankcode.equals(bankCode)) {
				index = i;
				stockAccountFlg = o.funkFlag > -1 ? o.funkFlag : 0;
				bankAccountFlg = o.bankFlag > -1 ? o.bankFlag : 0;
				currencyCode = "0";
			}
			if(needFillBankList){
				bankNames.add(o.bankname);
				bankCodes.add(o.bankcode);
			}
		}

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(BankTransfer.this,
				android.R.layout.simple_spinner_item, bankNames);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		bank.setAdapter(adapter);
		bank.setSelection(index);

		if (stockAccountFlg == 1) {
			pwdTitle.setText(R.string.BankAccountPWD);
		}
		// Checked after the stock flag, so when both flags are 1 the label shows TranctionPWD.
		if (bankAccountFlg == 1) {
			pwdTitle.setText(R.string.TranctionPWD);
		}

		ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(BankTransfer.this,
				android.R.layout.simple_spinner_item, currencyNames);
		adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		currency.setAdapter(adapter1);
	}

	@Override
	public void makeRequest() {
		if (reqStatus == 0) {
			byte cmd = 0;
			if (this.m_isEncryptData) {
				cmd = ENOBodyCodec.ENCRYPT_BLOWFISH;
			}

			// A cached list skips the network; reqStatus is set to 1 before parsing because
			// parseResponse only works at 1.
			if (SystemHUB.YH_data != null) {
				this.reqStatus = 1;
				this.parseResponse(SystemHUB.YH_data);
			} else {
				this.showMessage("正在请求银行信息...");
				SystemHUB.getCommServ().setCommand(this, this, this, cmd, true);
				reqStatus = 1;
			}

		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		type = this.getIntent().getExtras().getInt(TYPE);
		m_isFirstShow = false;
		m_strReqUrl = "tc_mfuncno=500";
		m_isEncryptData = true;

		reqStatus = 0;
		tranType = type;
		stockAccountFlg = 0;
		bankAccountFlg = 0;

		super.onCreate(savedInstanceState, R.layout.fundstransfer);

		bank = (Spinner) this.findViewById(R.id.Spinner1);
		pwdTitle = (TextView) findViewById(R.id.most_left);
		password = (EditText) findViewById(R.id.EditText1);
		currency = (Spinner) findViewById(R.id.Spinner2);
		amount = (EditText) findViewById(R.id.EditText02);

	}

	@Override
	public void parseRequestData(byte[] data, boolean error) {
    	// Set before either outcome is handled.
    	SystemHUB.RequestState = 2;
		if (error) {
			DialogParam param = new DialogParam();
			param.clear();
			param.setActivity(0);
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
				param.setActivity(0);
				param.setReqCode(0);
				param.setTitleId(R.string.Warning);
				param.setMsg(rs.getErrMsg());
				param.setMainThread(false);
				showAlert(param);
			} else {
				// Every successful reply is cached, so later opens of either bank screen reuse it.
				SystemHUB.YH_data = data;
				parseResponse(data);
			}
		}
	}

	public void parseResponse(byte[] data) {
		if (reqStatus == 1) {
			TCRS rs = new TCRS(data);
			// With no records, status 5 lets btn0OnClick through to its empty-selection check, and
			// FILL_CONTENT is never posted, so the spinners stay empty.
			if (rs.getRecords() < 1) {
				reqStatus = 5;
				DialogParam param = new DialogParam();
				param.clear();
				param.setActivity(0);
				param.setReqCode(0);
				param.setTitleId(R.string.Warning);
				param.setMsg("该账户未开通转账银行，不能转账");
				param.setMainThread(false);
				showAlert(param);
				return;
			}

			bankCode =  null;
			// Same filter as the balance screen but keyed on tranType: a row is kept when column 3
			// equals the direction and its code differs from the last kept one; bankFlag comes
			// from column 5 and funkFlag from column 4.
			while (!rs.IsEof()) {
				int con = Integer.parseInt(rs.toString(3));
				String tmp = rs.toString( 0);
				if (con == tranType && !tmp.equals(bankCode)) {
					bankCode = tmp; 
					bankName = rs.toString(1);

					userBankInfo b = new userBankInfo(rs.toString( 0), rs.toString(1), Integer
							.parseInt(rs.toString(5)), Integer.parseInt(rs.toString(4)),
							rs.toString(2));
					bankList.add(b);
				}
				rs.moveNext();
			}
			// Reached even when no row matched, leaving bankList empty and bankCode null.
			reqStatus = 2;
		}
		basicHandler.sendEmptyMessage(FILL_CONTENT);
	}
}
