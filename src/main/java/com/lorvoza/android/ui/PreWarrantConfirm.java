/*
 * Shows a confirmation screen for exercising a warrant and sends the request once the user
 * confirms. onCreate builds the summary from the stkcode, price and qty parameters of m_strReqUrl
 * plus the name passed in the intent extra. btn0OnClick sets m_fReturn and calls makeRequest,
 * which hands this activity to the communication service as both request builder and reply
 * handler. buildRequestData adds fixed function numbers and the shared trade info in front of
 * m_strReqUrl, and parseRequestData turns the reply into an alert and an activity result.
 */
package com.lorvoza.android.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.widget.TextView;

import com.talvirex.protocol.ENOBodyCodec;
import com.talvirex.utils.ENOUtils;
import com.talvirex.utils.TCRS;
import com.lorvoza.android.R;
import com.lorvoza.android.param.DialogParam;
import com.lorvoza.android.system.SystemHUB;
import com.lorvoza.android.utils.Constants;

/**
 * 权证行权确认界面
 */
public class PreWarrantConfirm extends BasicActivity {
	/** 指令是否有返回,防止重复点击 */
	public boolean m_fReturn;

	 

	/**
	 * 确认行权
	 */
	public void btn0OnClick() {
		// m_fReturn blocks a second send while the first is pending; nothing in this class sets it
		// back to false, so later clicks send nothing.
		if (!m_fReturn) {
			m_fReturn = true;
			makeRequest();
		}
	}

	public Object buildRequestData() {
		// Order is fixed: function numbers, then SystemHUB.m_tradeInfo, then m_strReqUrl, joined
		// with no separator between the last two.
		return "tc_mfuncno=100&tc_sfuncno=29&" + SystemHUB.m_tradeInfo + m_strReqUrl;
	}

	public void makeRequest() {
		if (m_fReturn == true) {
			SystemHUB.RequestState = 1;
			// onCreate sets m_isEncryptData to true, so this screen always asks for a
			// Blowfish-encoded body.
			SystemHUB.getCommServ().setCommand(this, this, this, m_isEncryptData ? ENOBodyCodec.ENCRYPT_BLOWFISH : 0, false);
		}
	}

	public void onCreate(Bundle savedInstanceState) {
		TextView tv = new TextView(this);
		tv.setTextSize(15.0f);
		tv.setTextColor(Color.WHITE);
		super.onCreate(savedInstanceState, tv);
		m_isFirstShow = false;
		m_isEncryptData = true;

		StringBuilder msg1 = new StringBuilder("请确认您的操作 : \n");
		msg1.append("行权代码:").append(ENOUtils.getURLParam(m_strReqUrl, "stkcode"));
		msg1.append("\n证券名称:").append(getIntent().getStringExtra(Constants.EXTRAS));
		msg1.append("\n行权价格:").append(ENOUtils.getURLParam(m_strReqUrl, "price"));
		msg1.append("\n行权数量:").append(ENOUtils.getURLParam(m_strReqUrl, "qty"));

		tv.setText(msg1.toString());
	}

	public void parseRequestData(byte[] pb, boolean isError) {
		super.parseRequestData(pb, isError);
		// isError true means the transport failed. The flag stays set, so the button stays locked.
		if (isError) {
			DialogParam param=new DialogParam();
			param.clear();
			param.setActivity(-1);
			param.setReqCode(0);
			param.setTitleId(R.string.alert_title);
			param.setMsg(SystemHUB.getCommServ().getErrorMessage());
			param.setMainThread(false);
			showAlert(param);
			m_fReturn = true;
			return;
		}

		TCRS prom = new TCRS(pb);
		if (prom.IsError()) {
		    DialogParam par1=new DialogParam();
		    par1.clear();
		    par1.setActivity(-1);
		    par1.setReqCode(0);
		    par1.setTitleId(R.string.alert_title);
		    par1.setMsg(prom.getErrMsg());
		    par1.setMainThread(false);
			showAlert(par1);
			setResult(RESULT_CANCELED);
			return;
		}

		String msg = "请在当日委托中查询";
		// A reply with at least one row gets the "submitted" prefix; an empty reply still tells
		// the user to check the day's orders.
		if (!prom.IsEof()) {
			msg = "委托已提交，" + msg;
		}

		DialogParam par4=new DialogParam();
		par4.clear();
		par4.setActivity(-1);
		par4.setReqCode(0);
		par4.setTitleId(R.string.alert_title);
		par4.setMsg(msg);
		par4.setMainThread(false);
		showAlert(par4);
		// The caller gets 1 after any reply without a server error, and RESULT_CANCELED when TCRS
		// reports an error.
		setResult(1);
	}
}
