/*
 * Builds the form for subscribing to or purchasing a fund, with the trade type taken from the "ty"
 * intent extra. A fund code can come from the request URL, from a six-character entry, or from a
 * pick on the available-funds query screen; each of these triggers makeRequest. parseRequestData
 * stores the fund details and available cash from the reply, then posts FILL_CONTENT so that
 * fillContent copies them into the views. btn0 validates the form and opens the confirmation
 * screen with the matching trade request and action; a result code of 1 from that screen closes
 * this one. The user's risk value is read from the trade login result before the layout is built.
 */
package com.lorvoza.android.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvirex.utils.ENOUtils;
import com.talvirex.utils.TCRS;
import com.lorvoza.android.param.DialogParam;
import com.lorvoza.android.system.SystemHUB;

public class FundTrade extends BasicActivity {

	/**
	 * SUBSCRIBE or PURCHASE; it picks the labels, the confirmation request, the act extra and the
	 * fund-list query. Any other value makes queryAvailableFunds start nothing.
	 */
	public int tradeType;

	/**
	 * TRADETYPE carries the trade type into this screen; FUNDCODE carries the chosen code back
	 * from the query screen to fillResult.
	 */
	public final static String TRADETYPE = "ty";
	public final static String FUNDCODE = "fc";
	
	public final static int SUBSCRIBE = 1;
	public final static int PURCHASE = 2;
	
	public Button btnQuery;
	public TextView netValueTitle, sumTitle;
	public EditText fundCodeText, fundNameText, fundStateText, netValueText,
			sumText, availableFundsText, riskLevelText, antiRiskLevelText;

	/**
	 * Set by parseRequestData and shown by fillContent. warnLeave is the fund's "~ofriskvalue"
	 * text; int_warnLeave holds the parsed "ofriskvalue".
	 */
	public String fundName, fundState, netValue, availableFunds, warnLeave;
	public int int_warnLeave;
	//用户风险承受值
	public String sUserOfRiskValue = "";
	/**
	 * Stays -1 until onCreate parses "ofriskvalue" from the login result.
	 */
	public int iUserOfRiskValue = -1;
	public LinearLayout riskLevel;
	public LinearLayout antiRiskLevel;
	
	/**
	 * Taken from the intent extra; it hides the query button and applies the 1000-multiple rule in
	 * btn0OnClick.
	 */
	public boolean isGoldenFinancing = false;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		TCRS tcrs = SystemHUB.getTradeLoginRes();
		// Reads the first login record before super.onCreate, so the risk values exist before any
		// view or request uses them.
		tcrs.moveTo(0);
		sUserOfRiskValue = tcrs.toString("~ofriskvalue");
		iUserOfRiskValue = Integer.parseInt(tcrs.toString("ofriskvalue"));
		
		// Set before super.onCreate so the value is already in place when the base setup runs.
		needRefreshOnStartFlg = false;
		super.onCreate(savedInstanceState, R.layout.fund_trade);
		m_isEncryptData = true;

		tradeType = getIntent().getIntExtra(TRADETYPE, SUBSCRIBE);
		isGoldenFinancing = getIntent().getBooleanExtra("isGoldenFinancing", false);
		btnQuery = (Button) findViewById(R.id.btnQuery);
		netValueTitle = (TextView) findViewById(R.id.netValueTitle);
		sumTitle = (TextView) findViewById(R.id.sumTitle);

		fundCodeText = (EditText) findViewById(R.id.fundCode);
		fundNameText = (EditText) findViewById(R.id.fundName);
		fundStateText = (EditText) findViewById(R.id.fundState);
		netValueText = (EditText) findViewById(R.id.netValue);
		sumText = (EditText) findViewById(R.id.sum);
		availableFundsText = (EditText) findViewById(R.id.availableFunds);
		riskLevelText = (EditText) findViewById(R.id.risk_level);
		antiRiskLevelText = (EditText)findViewById(R.id.anti_risk_level);
		riskLevel = (LinearLayout)findViewById(R.id.l_risk_level);
		antiRiskLevel = (LinearLayout)findViewById(R.id.l_anti_risk_level);

		
		if (isGoldenFinancing) {
			btnQuery.setVisibility(View.GONE);
		}

		if (m_strReqUrl != null) {
			// A code given as "ofcode" in the request URL prefills the field and is looked up at
			// once. The text watcher is attached only later, so this setText does not start a
			// second lookup.
			String code = ENOUtils.getURLParam(m_strReqUrl, "ofcode");
			if (code != null) {
				fundCodeText.setText(code);
				// Codes starting with "93" lose the query button, as in golden financing.
				if (code.startsWith("93")) {
					btnQuery.setVisibility(View.GONE);
				}
				makeRequest();
			}
		}

		// Only PURCHASE relabels the views; SUBSCRIBE keeps the texts from the layout.
		if (PURCHASE == tradeType) {
			btnQuery.setText("查询可申购基金");
			netValueTitle.setText("申购净值：");
			sumTitle.setText("申购金额：");
		}

		fundCodeText.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Any text of exactly six characters starts a lookup, including text edited back
				// to six characters; other lengths send nothing.
				if(s.length()==6)makeRequest();
			}

		});

		btnQuery.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				queryAvailableFunds();
			}
		});
	}

	@Override
	public Dialog onCreateDialog(int id) {
		switch (id) {
		// Shown before golden-financing or "93" orders; its OK button continues to
		// gotoTradeConfirm.
		case GOLDEN_FINANCING_WARM: {
			return new AlertDialog.Builder(FundTrade.this).setTitle("说明")
					.setMessage(R.string.goldenfinancing_prompt).setPositiveButton(
							R.string.bt_ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.dismiss();
									gotoTradeConfirm();
								}
							}).create();
		}

		// Shown when the amount is not divisible by 1000, and also when it cannot be parsed as a
		// long.
		case NOT_1K_TIME: {
			return new AlertDialog.Builder(FundTrade.this).setTitle("提示")
					.setMessage("认购金额必须是1000的倍数。").setPositiveButton(
							R.string.bt_ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.dismiss();
								}
							}).create();
		}
		}
		return super.onCreateDialog(id);
	}

	@Override
	public void btn0OnClick() {
		// The name field is filled only by a successful lookup, so an empty name blocks submitting
		// a code that was never looked up.
		if ("".equals(fundCodeText.getText().toString()) || "".equals(fundNameText.getText().toString())
				|| "".equals(sumText.getText().toString())) {
			showMessage("请正确填写信息！");
			return;
		}

		// golden financing and "93" funds only accept multiples of 1000
		if (isGoldenFinancing || fundCodeText.getText().toString().startsWith("93")) {
			try {
				// "2500" leaves 500 and shows NOT_1K_TIME; "3000" shows the warning dialog; "12.5"
				// throws and also shows NOT_1K_TIME.
				long sum = Long.valueOf(sumText.getText().toString());
				if (sum % 1000 != 0) {
					showDialog(NOT_1K_TIME);
					return;
				}
				
				showDialog(GOLDEN_FINANCING_WARM);
				return;
			} catch (Exception e) {
				showDialog(NOT_1K_TIME);
				return;
			}
		}

		gotoTradeConfirm();
	}
	
	@Override
	public void redirect(final int reqType, int resultCode, Intent data) {
		if(resultCode == 1){
			finish();
		}
	}

	@Override
	public Object buildRequestData() {
		TCRS tcrs = SystemHUB.getTradeLoginRes();
		// Rewinds the shared login result if an earlier read left it at the end, so that fundid is
		// read from a real record.
		if(tcrs.IsEof())tcrs.moveFirst();
		String tmpData = "&" + "fundid=" + tcrs.toString("fundid");

		return "tc_mfuncno=100&tc_sfuncno=24&ofcode="
				+ fundCodeText.getText() + "&" + SystemHUB.m_tradeInfo + tmpData;
	}

	public void gotoTradeConfirm() {
		String code = "";

		// SUBSCRIBE uses trade request 34 and PURCHASE uses 35; any other type leaves the prefix
		// empty.
		switch (tradeType) {
		case SUBSCRIBE:
			code = SystemHUB.getTradeReq(34);
			break;
		case PURCHASE:
			code = SystemHUB.getTradeReq(35);
			break;
		}

		// Code, amount and name travel as URL parameters, e.g.
		// "...&ofcode=123456&tacode=&orderamt=3000&fundname=...".
		Intent intent = SystemHUB.genIntent("fundconfirm", -1, "交易确认",
				code + "&ofcode=" + fundCodeText.getText() + "&tacode=&orderamt="
						+ sumText.getText() + "&fundname=" + fundNameText.getText(),
				FundTrade.this);

		switch (tradeType) {
		case SUBSCRIBE:
			// The act extra tells FundOperationConfirm which of the two operations to perform.
			intent.putExtra("act", FundOperationConfirm.RG);
			break;
		case PURCHASE:
			intent.putExtra("act", FundOperationConfirm.SG);
			break;
		}

		startActivityForResult(intent, REDIRECT);

	}

	public void queryAvailableFunds() {
		Intent intent = null;
		switch (tradeType) {
		// The query screens differ only in title and in status, 1 for subscribable and 2 for
		// purchasable. They are opened for a result so that fillResult receives the chosen code.
		case SUBSCRIBE:
			intent = SystemHUB.genIntent("of_jjxx", -1, "可认购基金查询-第1页",
					"tc_mfuncno=504&tc_sfuncno=24&status=1", FundTrade.this);
			break;
		case PURCHASE:
			intent = SystemHUB.genIntent("of_jjxx", -1, "可申购基金查询-第1页",
					"tc_mfuncno=504&tc_sfuncno=24&status=2", FundTrade.this);
			break;
		}
		if (intent != null)
			startActivityForResult(intent, GET_RESULT);
	}

	@Override
	public void fillResult(Intent data) {
		if (data != null) {
			String code = data.getStringExtra(FUNDCODE);
			// Only a returned FUNDCODE extra starts a new lookup; a missing intent or missing
			// extra leaves the form as it was.
			if (code != null) {
				fundCodeText.setText(code);
				makeRequest();
			}
		}
	}

	@Override
	public void fillContent() {
		fundNameText.setText(fundName);
		fundStateText.setText(fundState);
		netValueText.setText(netValue);
		availableFundsText.setText(availableFunds);
		// Moves the cursor to the amount field, the next field the user fills.
		sumText.requestFocus();
		
		riskLevelText.setText(warnLeave);
		antiRiskLevelText.setText(sUserOfRiskValue);
	}

	@Override
	public void parseRequestData(byte[] respData, boolean hasError) {
		super.parseRequestData(respData, hasError);
		// A transport error shows the comm service's message; the fields are not touched and
		// FILL_CONTENT is not posted.
		if (hasError) {
			DialogParam param = new DialogParam();
			param.clear();
			param.setActivity(0);
			param.setReqCode(0);
			param.setTitleId(R.string.err_info_title);
			param.setMsg(SystemHUB.getCommServ().getErrorMessage());
			param.setMainThread(false);
			showAlert(param);
		}

		else {
			TCRS[] tcrsResp = TCRS.buildMRS(respData, 0);
			for (int i = 0; i < tcrsResp.length; i++) {

				// Any record set flagged as an error shows its message and returns before the
				// fields are updated.
				if (tcrsResp[i].IsError()) {
					DialogParam param = new DialogParam();
					param.clear();
					param.setActivity(0);
					param.setReqCode(0);
					param.setTitleId(R.string.err_info_title);
					param.setMsg(tcrsResp[i].getErrMsg());
					param.setMainThread(false);
					showAlert(param);
					return;
				}
			}

			if (tcrsResp[0].IsEof() == false) {
				// The first record set is the fund row; columns 1, 3 and 4 hold name, state and
				// net value.
				fundName = tcrsResp[0].toString(1);
				fundState = tcrsResp[0].toString(3);
				netValue = tcrsResp[0].toString(4);
				warnLeave = tcrsResp[0].toString("~ofriskvalue");
				int_warnLeave =Integer.parseInt(tcrsResp[0].toString("ofriskvalue"));
				
				//用户可用资金
				if (tcrsResp[1].IsEof() == false) {
					// The second record set holds the cash figure; when it is empty,
					// availableFunds keeps the value from the previous lookup.
					availableFunds = tcrsResp[1].toString("fundavl");
				}
				} else {
				// the fund looked up before no longer applies
				fundName = fundState = netValue = warnLeave = null;
				DialogParam param = new DialogParam();
				param.clear();
				param.setActivity(0);
				param.setReqCode(0);
				param.setTitleId(R.string.err_info_title);
				param.setMsg("无此基金数据");
				param.setMainThread(false);
				showAlert(param);
			}
			// Posted in both the found and not-found cases. After a not-found reply the null
			// fields are set on the views, which TextView shows as empty text.
			basicHandler.sendEmptyMessage(FILL_CONTENT);
		}
	}

}
