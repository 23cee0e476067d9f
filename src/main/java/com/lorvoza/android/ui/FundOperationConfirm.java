/*
 * Confirmation screen for a fund order. onCreate reads the trade kind from the intent extra "act"
 * and shows the order fields taken from m_strReqUrl. btn0 disables all four buttons and sends the
 * request, and buildRequestData appends the login record's fundid, plus chkriskflag for SG and RG.
 * parseRequestData shows an error alert, or asks the user to confirm again when the server error
 * text contains -88001, or shows a submitted message with result 1. Confirming resends the request
 * with checkRiskFlg cleared.
 */
package com.lorvoza.android.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.TextView;

import com.talvirex.utils.ENOUtils;
import com.talvirex.utils.TCRS;
import com.lorvoza.android.param.DialogParam;
import com.lorvoza.android.system.SystemHUB;

public class FundOperationConfirm extends BasicActivity{
	
	public static final int RG = 1;//认购
	public static final int SG = 2;//申购
	public static final int SH = 3;//赎回
	public static final int ZH = 4;//转换
	public static final int CD = 5;//撤单
	
	/**
	 * Holds one of RG to CD, read from the "act" extra in onCreate; it is 0 when the extra is
	 * missing, which leaves both the summary text and the success message empty.
	 */
	public int tradeType = 0;
	
	public TextView tradeInfo;
	
	/**
	 * Sent as chkriskflag only for SG and RG; it starts at 1 and is set to 0 only when the user
	 * accepts the risk dialog, so the resent request carries chkriskflag=0.
	 */
	public int checkRiskFlg = 1;
	
	public String message;
	
	@Override
	public void btn0OnClick() {
		// All four buttons are disabled before sending so the order cannot be submitted twice;
		// nothing in this class enables them again.
		btn0.setEnabled(false);
		btn1.setEnabled(false);
		btn2.setEnabled(false);
		btn3.setEnabled(false);
		
		makeRequest();
	}
	
	@Override
	public Object buildRequestData() {
		TCRS res = SystemHUB.getTradeLoginRes();
		// If the cursor sits past the last row, it is rewound so toString reads fundid from the
		// first row.
		if(res.IsEof())
			res.moveFirst();
		String fundid = "&fundid=" + res.toString("fundid");
		String url = m_strReqUrl;
		
		// 申购、认购需要风险检查标志
		if(tradeType == SG || tradeType == RG){
			// For example, with m_strReqUrl "a=1", type SG and checkRiskFlg 1, the result is
			// "a=1&chkriskflag=1&fundid=X", where X is the login row's fundid.
			url += "&chkriskflag=" + checkRiskFlg;
		}
		return (url + fundid);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		tradeInfo = new TextView(this);
		
		// The base onCreate is passed tradeInfo, so the view has to be built before this call.
		super.onCreate(savedInstanceState, tradeInfo);
		
		needRefreshOnStartFlg = false;
		
		m_isFirstShow = false;
		
		Intent intent = getIntent();
		tradeType   = intent.getIntExtra("act", 0);
		
		String content = "";
		// m_strReqUrl is read only after super.onCreate. Each field is pulled from that query
		// string, with the amount taken from orderamt for RG and SG and the quantity from orderqty
		// for SH and ZH.
		switch (tradeType) {
		case RG:
			content="交易类型：基金认购 \n"
					+"基金代码："+ ENOUtils.getURLParam(m_strReqUrl, "ofcode")+"\n"
					+"基金名称："+ ENOUtils.getURLParam(m_strReqUrl, "fundname")+"\n"
					+"认购金额："+ ENOUtils.getURLParam(m_strReqUrl, "orderamt");
			break;
		case SG:
			content="交易类型：基金申购 \n"
					+"基金代码："+ ENOUtils.getURLParam(m_strReqUrl, "ofcode")+"\n"
					+"基金名称："+ ENOUtils.getURLParam(m_strReqUrl, "fundname")+"\n"
					+"申购金额："+ ENOUtils.getURLParam(m_strReqUrl, "orderamt");
			break;
		case SH:
			content="交易类型：基金赎回 \n"
					+"基金代码："+ ENOUtils.getURLParam(m_strReqUrl, "ofcode")+"\n"
					+"基金名称："+ ENOUtils.getURLParam(m_strReqUrl, "fundname")+"\n"
					+"赎回份额："+ ENOUtils.getURLParam(m_strReqUrl, "orderqty");
			break;
		case ZH:
			content="交易类型：基金转换 \n"
					+"转出代码："+ ENOUtils.getURLParam(m_strReqUrl, "ofcode")+"\n"
					+"转出名称："+ ENOUtils.getURLParam(m_strReqUrl, "fundname")+"\n"
					+"转入代码："+ ENOUtils.getURLParam(m_strReqUrl, "otherofcode")+"\n"
					+"转入名称："+ ENOUtils.getURLParam(m_strReqUrl, "othername")+"\n"
					+"转换份额："+ ENOUtils.getURLParam(m_strReqUrl, "orderqty");
			break;
		case CD:
			content="交易类型：基金撤单 \n"
					+"基金代码："+ ENOUtils.getURLParam(m_strReqUrl, "ofcode")+"\n"
					+"基金名称："+ ENOUtils.getURLParam(m_strReqUrl, "fundname");
			break;
		}
		
		tradeInfo.setText(content);
		tradeInfo.setTextColor(Color.WHITE);
		tradeInfo.setTextSize(20);
		m_isEncryptData = true;
	}
	
	@Override
	public Dialog onCreateDialog(final int id) {
		switch (id) {
		case SHOW_CHOICE:
			// Shown after the server reports -88001. Yes clears checkRiskFlg and calls makeRequest
			// again, so buildRequestData now appends chkriskflag=0, while No closes the screen
			// without resending.
			return new AlertDialog.Builder(this)
			         .setTitle(R.string.WARNING_MESSAGE)
			         .setMessage("您的风险承受能力低于此基金的风险级别，您确认要执行此委托？")
			 		 .setPositiveButton(R.string.YES_KEY,new DialogInterface.OnClickListener() {			
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss(); 
							
							checkRiskFlg = 0;
							makeRequest();
						}
					})
				    .setNegativeButton(R.string.NO_KEY,new DialogInterface.OnClickListener() {			
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							finish();
						}
					})
			         .create();
		}

		// Dialog ids other than SHOW_CHOICE are handled by the base class.
		return super.onCreateDialog(id);
	}
	
	@Override
	public void parseRequestData(byte[] data, boolean isError) {
		super.parseRequestData(data, isError);
		
		// Transport failure: result 0 and an alert with the comm service's last error text.
		if(isError){
			setResult(0);
			DialogParam param = new DialogParam();
			param.clear();
			param.setActivity(-1);
			param.setReqCode(0);
			param.setTitleId(R.string.ERROR_MESSAGE);
			param.setMsg(SystemHUB.getCommServ().getErrorMessage());
			param.setMainThread(false);
			showAlert(param);
			return;
		}
		TCRS res = new TCRS(data);
		if(res.IsError()){
			// An error message containing -88001 is the only error not treated as final. No result
			// is set and the choice dialog is posted through basicHandler so the user can resend.
			if(res.getErrMsg().contains("-88001")){
				basicHandler.sendEmptyMessage(SHOW_CHOICE);
				return;
			}
			setResult(0);
			DialogParam param = new DialogParam();
			param.clear();
			param.setActivity(-1);
			param.setReqCode(0);
			param.setTitleId(R.string.ERROR_MESSAGE);
			param.setMsg(res.getErrMsg());
			param.setMainThread(false);
			showAlert(param);
			return;
		}
		
		String msg = "";
		// Picks the success message for the trade type; an unknown type leaves it empty.
		switch (tradeType) {
		case RG:
			msg = "认购已提交,请在当日委托中查询！";
			break;
		case SG:
			msg = "申购已提交,请在当日委托中查询！";
			break;
		case SH:
			msg = "赎回已提交,请在当日委托中查询！";
			break;
		case ZH:
			msg = "转换已提交,请在当日委托中查询！";
			break;
		case CD:
			msg = "撤单已提交,请在当日委托中查询！";
			break;
		}
		
		// Result 1 marks success for the calling activity, against 0 on both error paths.
		setResult(1);
		DialogParam param = new DialogParam();
		param.clear();
		param.setActivity(-1);
		param.setReqCode(0);
		param.setTitleId(R.string.WARNING_MESSAGE);
		param.setMsg(msg);
		param.setMainThread(false);
		showAlert(param);
	}
	
	@Override
	public void showChoice() {
		// Routes to the same SHOW_CHOICE dialog that onCreateDialog builds.
		showDialog(SHOW_CHOICE);
	}
	
}
