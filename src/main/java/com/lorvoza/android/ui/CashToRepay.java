/*
 * Cash repayment form for a margin account. The query from buildRequestData carries the fund id of
 * the trade login; parseRequestData stores the owed total and the maximum repayable from the
 * reply, and fillContent shows them once FILL_CONTENT is handled. The user enters an amount, or
 * copies the owed total with the full-repay button. btn0 then passes a repayment URL and the form
 * texts to MarginTradeConfirm.
 */
package com.lorvoza.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.talvirex.utils.ENOUtils;
import com.talvirex.utils.TCRS;
import com.lorvoza.android.param.DialogParam;
import com.lorvoza.android.system.SystemHUB;

/**
 * 现金还款
 */
public class CashToRepay extends BasicActivity {
	// btn0的监听事件
	@Override
	public void btn0OnClick() {
		// 提交
		Intent intent=new Intent();
		// The URL captures the payment text at the moment of the tap.
		intent.putExtra("requrl", buildTradeReqURL());
		intent.putExtra("operate", titleText.getText().toString());
		intent.putExtra("currency", currencyTxt.getText().toString());
		intent.putExtra("payment", paymentTxt.getText().toString());
		intent.setClass(this, MarginTradeConfirm.class);
		this.startActivity(intent);
	}
	
	//资产代码或币种
	public EditText currencyTxt;
	//最多还款额度
	public EditText balanceTxt;
	//待归还融资,融券负债(合计)
	public EditText debitTxt;
	//还款金额
	public EditText paymentTxt;
	// 主要用于填充content，获取类似fundid的参数
	@Override
	public String buildRequestData() {
		TCRS tcrs = SystemHUB.getTradeLoginRes();
		// Rewinds the login result when it is at its end, so toString("fundid") reads the first
		// record.
		if(tcrs.IsEof())
			tcrs.moveFirst();
		StringBuilder sb = new StringBuilder();
		sb.append(m_strReqUrl).append("&").append(SystemHUB.m_tradeInfo).append("&").
		append("fundid=").append(tcrs.toString("fundid"));
		return sb.toString();
	}

	public String buildTradeReqURL() {
		TCRS tcrs = SystemHUB.getTradeLoginRes();
		if(tcrs.IsEof())
			tcrs.moveFirst();
		String fundid = tcrs.toString("fundid"); // 资金账户
		// moneytype and creditid are copied from the incoming request URL.
		String moneytype=ENOUtils.getURLParam(m_strReqUrl,"moneytype");
		String creditid=ENOUtils.getURLParam(m_strReqUrl, "creditid");
		StringBuilder url=new StringBuilder();
		url.append("tc_mfuncno=500").
		append("&tc_sfuncno=75").
		append("&fundid=").append(fundid).
		append("&moneytype=").append(moneytype).
		append("&creditid=").append(creditid).
		append("&payoffasset=").append(paymentTxt.getText().toString());
		return url.toString();
	}

	// 接收数据
	public String debitAmount;
	public String balance;

	@Override
	public void fillContent() {
		balanceTxt.setText(balance);
		debitTxt.setText(debitAmount);
		paymentTxt.requestFocus();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Request bodies of this screen are marked for encryption before the base onCreate runs.
		m_isEncryptData = true;
		super.onCreate(savedInstanceState,R.layout.margin_cash_to_repay_params);

		currencyTxt=(EditText)(this.findViewById(R.id.currency));
		balanceTxt=(EditText)(this.findViewById(R.id.balance));
		debitTxt=(EditText)(this.findViewById(R.id.debitStk));
		paymentTxt=(EditText)(this.findViewById(R.id.paymentSum));
		
		// 初始化按钮
		// 全额还款
		Button btnAll=(Button)findViewById(R.id.btn_apply_all);
		btnAll.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				paymentTxt.setText(debitTxt.getText());
			}
		});
	}

	/*
	 * 解析应答数据
	 */
	@Override
	public void parseRequestData(byte[] buffer, boolean isParseError) {
		super.parseRequestData(buffer, isParseError);
		// A transport error and an error reply both show an alert titled R.string.error and return
		// before FILL_CONTENT is sent.
		if (isParseError) {
			DialogParam param = new DialogParam();
			param.clear();
			param.setActivity(0);
			param.setReqCode(0);
			param.setTitleId(R.string.error);
			param.setMsg(SystemHUB.getCommServ().getErrorMessage());
			param.setMainThread(false);
			showAlert(param);
			return;
		}
		TCRS tcrs = new TCRS(buffer);
		if (tcrs.IsError()) {
			DialogParam param = new DialogParam();
			param.clear();
			param.setActivity(0);
			param.setReqCode(0);
			param.setTitleId(R.string.error);
			param.setMsg(tcrs.getErrMsg());
			param.setMainThread(false);
			showAlert(param);
			return;
		}

		// An empty result leaves debitAmount and balance as they were, and FILL_CONTENT is still
		// sent.
		if (!tcrs.IsEof()) {//查询结果不为空
			//待归还负债
			debitAmount = tcrs.toString("repay");
			//最多还款额度
			balance = tcrs.toString("mayrepay");
		}

		basicHandler.sendEmptyMessage(FILL_CONTENT);
	}

}
