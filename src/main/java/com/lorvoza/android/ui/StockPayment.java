package com.lorvoza.android.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.talvirex.utils.TCRS;
import com.lorvoza.android.R;
import com.lorvoza.android.param.DialogParam;
import com.lorvoza.android.system.SystemHUB;

/**
 * Form driven by state: 0 looks up the stock, 1 requests the repay amount, 2 fills it in, 3 is
 * done.
 */
public class StockPayment extends MarginTrading {
	public int state = 0;
	public String debitAmount;
	public EditText debitTxt;
	@Override
	public Object buildRequestData() {
		// a newly typed code is looked up again
		if (state == 0 || state == 3) {
			state = 0;
			// the amount shows once this code's amount has come
			debitAmount = null;
			return super.buildRequestData();
		}
		else{
			// Rewinds the login result if its cursor is at the end so fundid can be read.
			TCRS tcrsLoginstr = SystemHUB.getTradeLoginRes();
			if(tcrsLoginstr.IsEof()){
				tcrsLoginstr.moveFirst();
			}
			return "tc_mfuncno=500&tc_sfuncno=75&creditid=0&moneytype=0&"
					+SystemHUB.m_tradeInfo+"&fundid="+tcrsLoginstr.toString("fundid");
		}
	}
	@Override
	public void fillContent() {
		if (state == 1) {
			super.fillContent();
			// Whatever its reply holds, the next fill is that of the repay amount, so the lookup is
			// shown once and the amount asked once.
			state = 2;
			// The repay request is sent only after the comm service stops reporting busy.
			while (SystemHUB.getCommServ().getIsWorking()) {
				// Comm thread is busy, wait for it available and then send request
			}
			makeRequest();
		} else if (state == 2 && debitAmount != null) {
			debitTxt.setText(debitAmount);
			// Moving to 3 keeps later fillContent calls from overwriting an edited amount.
			state = 3;
		}
		setFocus();
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout ll = findViewById(R.id.canAmountLayout);
		ll.setVisibility(View.VISIBLE);
		debitTxt = (EditText)findViewById(R.id.DebitTxt);
		// MarginTrading has looked up a code handed in through Constants.EXTRAS.
		setFocus();
	}

	@Override
	public void parseRequestData(byte[] b, boolean hasError) {
		super.parseRequestData(b, hasError);
		if (hasError) {
			DialogParam dp = new DialogParam();
			dp.clear();
			dp.setActivity(Activity.RESULT_CANCELED);
			dp.setReqCode(Activity.RESULT_CANCELED);
			dp.setTitleId(R.string.info);
			dp.setMsg(SystemHUB.getCommServ().getErrorMessage());
			dp.setMainThread(false);
			showAlert(dp);
			return;
		}
		TCRS tcrs = new TCRS(b);
		if (tcrs.IsError()) {
			DialogParam dp = new DialogParam();
			dp.clear();
			dp.setActivity(Activity.RESULT_CANCELED);
			dp.setReqCode(Activity.RESULT_CANCELED);
			dp.setTitleId(R.string.info);
			dp.setMsg(tcrs.getErrMsg());
			dp.setMainThread(false);
			showAlert(dp);
			return;
		}

		// An empty result shows a message and leaves state unchanged; both data and empty results
		// notify the handler.
		if (!tcrs.IsEof()) {
			if (state == 0) {
				strName = tcrs.toString("stkname");
				strNum = tcrs.toString("num");
				strPrice = tcrs.toString("price");
				strMarket = tcrs.toString("market");
				state = 1;
			} else {
				debitAmount = tcrs.toString("repay");
				state = 2;
			}
		} else {
			DialogParam dp = new DialogParam();
			dp.clear();
			dp.setActivity(Activity.RESULT_CANCELED);
			dp.setReqCode(Activity.RESULT_CANCELED);
			dp.setTitleId(R.string.info);
			dp.setMsg("无此股票数据");
			dp.setMainThread(false);
			showMessage(dp);
		}
		basicHandler.sendEmptyMessage(FILL_CONTENT);
	}
	@Override
	public void setView() {
		priceTitle.setText("卖出价格：");
		quatityTitle.setText("卖出数量：");
		maxTitle.setText("最大可卖：");
	}
}
