/*
 * Shows a read-only summary of a margin order built from intent extras and, when btn0 is pressed,
 * sends the requrl extra plus trade info as a Blowfish-encrypted request. m_fReturn gates sending:
 * makeRequest does nothing until btn0 sets it, and btn0 then disables all four buttons so the
 * order goes out once. The reply sets the result to 1 for success or 0 for failure and shows an
 * alert.
 */
package com.lorvoza.android.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.talvirex.protocol.ENOBodyCodec;
import com.talvirex.utils.TCRS;
import com.lorvoza.android.param.DialogParam;
import com.lorvoza.android.system.SystemHUB;
import com.lorvoza.android.utils.Utils;

public class MarginTradeConfirm extends BasicActivity {

	public Intent intent;
	public String reqUrl;

	/**
	 * Stays false until btn0 is pressed; any makeRequest call before that sends nothing.
	 */
	public boolean m_fReturn;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		m_isEncryptData = true;
		m_fReturn = false;
		this.needRefreshOnStartFlg = false;
		// Must be read before genView, which reads every field from its extras.
		intent = getIntent();
		reqUrl = intent.getStringExtra("requrl");
		View view = genView();
		super.onCreate(savedInstanceState, view);
	}
	
	@Override
	public void btn0OnClick() {
		if (!m_fReturn) {
			m_fReturn = true;
			btn0.setEnabled(false);
			btn1.setEnabled(false);
			btn2.setEnabled(false);
			btn3.setEnabled(false);
			makeRequest();
		}
	}
	
	@Override
	public void btn1OnClick() {
	}
	
	public View genView() {
		String operate = intent.getStringExtra("operate");
		String stkcode = intent.getStringExtra("stkcode");
		String stkname = intent.getStringExtra("stkname");
		String price = intent.getStringExtra("price");
		String quantity = intent.getStringExtra("quantity");
		String querymethod = intent.getStringExtra("querymethod");
		String currency = intent.getStringExtra("currency");
		String payment = intent.getStringExtra("payment");
		String direction = intent.getStringExtra("direction");
	
		ScrollView sv = new ScrollView(MarginTradeConfirm.this);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);
		sv.setLayoutParams(params);
	
		TextView text = new TextView(MarginTradeConfirm.this);
		text.setTextSize(20);
		text.setTextColor(Color.WHITE);
		String confirm_info = "请您确认您的操作：\n";
		confirm_info += "  委托：" + operate + "\n";
		// Empty optional fields are left out of the summary; the operate line is always shown.
		if (!Utils.isEmpty(direction)) {
			confirm_info += "  方向：" + direction + "\n";
		}
		if (!Utils.isEmpty(stkcode)) {
			confirm_info += "  代码：" + stkcode + "\n";
		}
		if (!Utils.isEmpty(stkname)) {
			confirm_info += "  名称：" + stkname + "\n";
		}
		if (!Utils.isEmpty(price)) {
			confirm_info += "  价格：" + price + "\n";
		}
		if (!Utils.isEmpty(quantity)) {
			confirm_info += "  数量：" + quantity + "\n";
		}
		if (!Utils.isEmpty(querymethod)) {
			confirm_info += "  报价方式：" + querymethod + "\n";
		}
		if (!Utils.isEmpty(currency)) {
			confirm_info += "  币种：" + currency + "\n";
		}
		if (!Utils.isEmpty(payment)) {
			confirm_info += "  还款金额：" + payment + "\n";
		}
		text.setText(confirm_info);
		
		sv.addView(text);
		return sv;
	}
	
	@Override
	public void makeRequest() {
		if (m_fReturn) {
			SystemHUB.RequestState = 1;
			SystemHUB.getCommServ().setCommand(this, this, this,
					ENOBodyCodec.ENCRYPT_BLOWFISH, false);
		}
	}

	@Override
	public Object buildRequestData() {
		return reqUrl + "&" + SystemHUB.m_tradeInfo;
	}
	
	public void parseRequestData(byte[] x, boolean error) {
		super.parseRequestData(x, error);
		// On a transport error the result is 0 and the comm service's error text is shown; the
		// buttons stay disabled.
		if (error) {
			setResult(0);
			DialogParam dp = new DialogParam();
			dp.clear();
			dp.setActivity(-1);
			dp.setReqCode(0);
			dp.setTitleId(R.string.Alert);		
			dp.setMsg(SystemHUB.getCommServ().getErrorMessage());
			dp.setMainThread(false);
			showAlert(dp);
			m_fReturn = true;
			return;
		} else {
			TCRS res = new TCRS(x);
			// A server-side error also sets result 0, and the message comes from the reply.
			if (res.IsError()) {
				setResult(0);
				DialogParam dp = new DialogParam();
				dp.clear();
				dp.setActivity(-1);
				dp.setReqCode(0);
				dp.setTitleId(R.string.Alert);
				dp.setMsg(res.getErrMsg());
				dp.setMainThread(false);
				showAlert(dp);
				return;
			} else {
				String showMsg;
				// If the reply has a record, its first column is shown as the contract number;
				// with no record the user is told to check today's orders.
				if (!res.IsEof()) {
					showMsg = "委托已提交,合同号为" + res.getString(0);
					
				} else {
					showMsg = "请务必在当日委托中查询确认";
				}
				setResult(1);
				DialogParam dp = new DialogParam();
				dp.clear();
				dp.setActivity(-1);
				dp.setReqCode(0);
				dp.setTitleId(R.string.trade_commit_success);
				dp.setMsg(showMsg);
				dp.setMainThread(false);
				showAlert(dp);
			}
		}
	}
}
