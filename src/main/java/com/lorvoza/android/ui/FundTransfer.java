/*
 * Converts one held fund into another in two request phases that share m_nState. On create, the
 * state becomes fundReq because no fund list is held yet. makeRequest turns that into fundReqSend,
 * so the first reply fills the held-fund spinner with names, codes and available shares. After
 * that fill, changeState moves to inPutNameReq. Typing a six-character target code then sends a
 * lookup whose reply fills the target name. btn0OnClick checks the form and opens the confirmation
 * screen, and a result code of 1 from it ends this activity. Any failed reply sets the error
 * state, which changeState keeps.
 */
package com.lorvoza.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.talvirex.utils.TCRS;
import com.lorvoza.android.R;
import com.lorvoza.android.param.DialogParam;
import com.lorvoza.android.system.SystemHUB;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * Title: 基金转换
 * </p>
 */
public class FundTransfer extends BasicActivity {

	// 状态
	public static final int fundReq = 0;// 基金代码查询信息
	public static final int fundReqSend = 1;// 点击交易发送
	public static final int inPutNameReq = 6;// 输入基金代码查询名字
	public static final int error = -1;// 错误
	/**
	 * Decides both which request buildRequestData builds and how parseRequestData reads the reply.
	 */
	public int m_nState;

	public int method;//赎回方式
	public EditText fundCodeOutText, fundCodeInText, fundNameInText,
			transferShareText, avialableShareText;// 参照界面
	public String fundNameOut, fundCodeOut, fundCodeIn, fundNameIn,
			transferShare, avialableShare;// 份额、转换份额
	public List<String> fundNames = new ArrayList<String>();
	public List<String> fundCodes = new ArrayList<String>();
	/**
	 * Indexed by the method spinner position, whose labels 取消 and 顺延 are listed in the same order.
	 */
	public final String[] methodCodes = new String[] { "0", "1" };// 0取消，1顺延
	public Spinner methodSpinner;
	/**
	 * Stays null until the first list reply; changeState uses that null to choose fundReq.
	 */
	public TCRS m_tFundlist = null;// 基金表

	public Spinner fundNameOutSpinner;

	@Override
	public Object buildRequestData() {
		// Only the list request is marked for encryption, in makeRequest. The name lookup sends
		// whatever text is currently in the target code field.
		if (m_nState == fundReqSend) {
			return SystemHUB.getTradeReq(41);
		} else {
			// 根据代码来查询基金名字
			return SystemHUB.getTradeReq(50)
					+ "&ofcode="
					+ fundCodeInText.getText().toString();
		}
	}

	@Override
	public void fillContent() {
		if (m_nState == fundReqSend) {
			ArrayAdapter<String> aa = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item, fundNames);
			aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			fundNameOutSpinner.setAdapter(aa);
			fundCodeOutText.setText(fundCodeOut);
			avialableShareText.setText(avialableShare);
			// The list is now held, so this moves the state to inPutNameReq unless an error was
			// recorded.
			changeState();
		}
		if (m_nState == inPutNameReq) {
			fundNameInText.setText(fundNameIn);

		}
		// Focus goes to the first field still to fill: the target code, or the share amount once a
		// code is present.
		if (fundCodeInText.getText().length() < 1) {
			fundCodeInText.requestFocus();
		} else {
			transferShareText.requestFocus();
		}

	}

	@Override
	public void btn0OnClick() {
		// All four text fields must be non-empty before the confirmation screen opens.
		if ("".equals(fundCodeInText.getText().toString())
				|| "".equals(fundCodeOutText.getText().toString())
				|| "".equals(fundNameInText.getText().toString())
				|| "".equals(transferShareText.getText().toString())) {
			showMessage("请正确填写信息！");
			return;
		}
		// Example: choosing the second method entry takes methodCodes[1], giving redeemtype=1. The
		// fund name is taken from fundNames at the held-fund spinner's current position.
		Intent i = SystemHUB
				.genIntent(
						"fundconfirm",
						-1,
						"交易确认",
						SystemHUB.getTradeReq(38) + "&ofcode="
								+ fundCodeOutText.getText()
								+ "&tacode=&orderqty="
								+ transferShareText.getText() + "&otherofcode="
								+ fundCodeInText.getText() + "&redeemtype="
								+ methodCodes[methodSpinner.getSelectedItemPosition()]
								+ "&fundname=" + fundNames.get(fundNameOutSpinner.getSelectedItemPosition()) + "&othername="
								+ fundNameInText.getText(), this);
		i.putExtra("act", FundOperationConfirm.ZH);
		// The confirmation screen's result comes back through redirect.
		startActivityForResult(i, REDIRECT);
	}

	@Override
	public void btn1OnClick() {

	}

	/*
	 * 改变状态
	 */
	public void changeState() {
		// The error state stays until the target code field triggers a new lookup, since only the
		// text watcher overwrites it directly.
		if (m_nState == error) {
			return;
		}
		m_nState = inPutNameReq;
		if (m_tFundlist == null) {
			m_nState = fundReq;
		}

	}

	@Override
	public void makeRequest() {
		if (m_nState == fundReq) {
			// Switching here makes parseRequestData read the reply as the fund list.
			m_nState = fundReqSend;
			m_isEncryptData = true;
		}
		super.makeRequest();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		m_isFirstShow = false;
		m_nState = inPutNameReq;
		// m_tFundlist is still null here; the list is passed to SystemHUB again when the list
		// reply arrives.
		SystemHUB.setFundList(m_tFundlist);
		// With no list held, this sets fundReq before super.onCreate runs.
		changeState();
		super.onCreate(savedInstanceState, R.layout.tabfundconvert);
		fundNameOutSpinner = (Spinner) findViewById(R.id.ofun);
		fundCodeInText = (EditText) findViewById(R.id.oftc);
		fundCodeOutText = (EditText) findViewById(R.id.ofany);
		fundNameInText = (EditText) findViewById(R.id.ofaq);
		transferShareText = (EditText) findViewById(R.id.orqty);
		avialableShareText = (EditText) findViewById(R.id.ofbavl);
		fundNameOutSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					public void onItemSelected(AdapterView<?> parent,
							View view, int pos, long id) {
						// The row id is used as the record index in the fund list.
						onFundItemClick((int) id);
						
					}

					public void onNothingSelected(AdapterView<?> parent) {

					}

				});
		methodSpinner = (Spinner) findViewById(R.id.tqcgfs);
		ArrayAdapter<String> mAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, new String[] {"取消","顺延"});
		mAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		methodSpinner.setAdapter(mAdapter);
		
		
		fundCodeInText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// A lookup is sent only when the text is exactly six characters long, for example
				// on typing the last digit of 123456. Shorter or longer text sends nothing.
				if (s.length() == 6) {
					m_nState = inPutNameReq;
					makeRequest();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}

		});

	}

	/**
	 * <p>
	 * Description:这是一个事件驱动函数,点击列表框中的每一行列表项时触发事件
	 * </p>
	 * 
	 * @param nIndex 列表项的索引
	 */
	public void onFundItemClick(int nIndex) {
		// Relies on the list being set, which holds once fillContent has given the spinner its
		// adapter. With zero records, as when only the placeholder entry is shown, nothing
		// changes.
		if (m_tFundlist.getRecords() < 1)
			return;
		m_tFundlist.moveTo(nIndex);
		fundCodeOutText.setText(m_tFundlist.toString("ofcode"));
		avialableShareText.setText(m_tFundlist.toString("ofavl"));
	}

	public void parseRequestData(byte[] data, boolean error) {
		super.parseRequestData(data, error);
		// A transport failure shows the communication service's message and records the error
		// state without filling the form.
		if (error) {
			DialogParam dlgPara = new DialogParam();
			dlgPara.clear();
			dlgPara.setActivity(0);
			dlgPara.setReqCode(0);
			dlgPara.setTitleId(R.string.err_dlg);
			dlgPara.setMsg(SystemHUB.getCommServ().getErrorMessage());
			dlgPara.setMainThread(false);
			showAlert(dlgPara);
			m_nState = FundTransfer.error;
			return;
		}
		TCRS tRateFundlist = new TCRS(data);
		// A reply the server marks as failed is handled the same way, using the reply's own error
		// message.
		if (tRateFundlist.IsError()) {
			DialogParam dlgPara = new DialogParam();
			dlgPara.clear();
			dlgPara.setActivity(0);
			dlgPara.setReqCode(0);
			dlgPara.setTitleId(R.string.err_dlg);
			dlgPara.setMsg(tRateFundlist.getErrMsg());
			dlgPara.setMainThread(false);
			showAlert(dlgPara);
			m_nState = FundTransfer.error;
			return;
		}
		if (m_nState == fundReqSend) {
			m_tFundlist = tRateFundlist;
			SystemHUB.setFundList(m_tFundlist);
			if (tRateFundlist.getRecords() > 0) {
				// fundNames and fundCodes grow in step, one entry per record, so spinner positions
				// match record indexes.
				while (!tRateFundlist.IsEof()) {
					fundNames.add(tRateFundlist.toString("ofname"));
					fundCodes.add(tRateFundlist.toString("ofcode"));
					tRateFundlist.moveNext();
				}
				// Rewinds the cursor after the loop so the first record supplies the initial code
				// and available share.
				tRateFundlist.moveFirst();
				tRateFundlist.moveTo(0);
				fundCodeOut = m_tFundlist.toString("ofcode");
				avialableShare = m_tFundlist.toString("ofavl");
			} else {
				// 没有相关基金
				fundNames.add("没有相关基金");
				// A placeholder name with an empty code keeps the spinner from being empty.
				fundCodes.add("");
			}
		} else {
			// An empty lookup reply shows an alert and returns without filling, so the target name
			// keeps its old value.
			if(tRateFundlist.IsEof()) {
				DialogParam dlgPara = new DialogParam();
				dlgPara.clear();
				dlgPara.setActivity(0);
				dlgPara.setReqCode(0);
				dlgPara.setTitleId(R.string.err_dlg);
				dlgPara.setMsg("无此基金数据");
				dlgPara.setMainThread(false);
				showAlert(dlgPara);
				return;
			}
			fundNameIn = tRateFundlist.toString("ofname");
		}

		// Filling is handed to basicHandler through FILL_CONTENT rather than done here.
		basicHandler.sendEmptyMessage(FILL_CONTENT);
	}

	/**
	 * <p>
	 * Description:子Activity退出后将调用该方法
	 * </p>
	 * 
	 * @param requestCode 子Activity注册时int值
	 * @param resultCode 子Activity的退出时返回的int值
	 * @param data 子Activity退出时返回的Intent
	 */
	public void redirect(int requestCode, int resultCode, Intent data) {
		// 交易确认
		if (resultCode == 1)
			finish();
	}

}
