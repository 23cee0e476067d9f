/*
 * Applies for a mobile dynamic token in stages kept in m_nStatus. onCreate sets stage 0 and
 * prefills the account and its type from SystemHUB parameter records. onStart shows the warning
 * dialog and calls the base onStart while still at stage 0, then moves to 1. A stage-0 or stage-1
 * response fills selectedCtrList and posts FILL_CONTENT. fillContent binds the sales-centre
 * spinner and moves to stage 2. From then on, makeRequest sends the application built by
 * buildRequestData, and parseResponse encrypts and stores each returned seed through saveDynCode.
 */
package com.lorvoza.android.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.talvirex.utils.TCRS;
import com.lorvoza.android.param.DialogParam;
import com.lorvoza.android.system.SystemHUB;
import com.lorvoza.android.utils.Constants;
import com.lorvoza.android.utils.Utils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ApplyDynCode extends BasicActivity {
	// 用户选择的营业厅名称
	public Spinner salesCtr = null;
	// 用户选择的账户类型
	public Spinner accountType = null;
	// 用户输入的账户
	public EditText account = null;
	// 用户输入的密码
	public EditText pwd = null;

	// tc_mfuncno=500&tc_sfuncno=69&inputtype=|inputtype|&inputid=|inputid
	// |&trdpwd=|trdpwd|&mobileno=|mobileno|;

	// 页面从什么地方到这个界面的
	public String pageParam;
	// 是何种交易
	public String tradeType;
	// 当前请求阶段：0 获取营业厅，1 已显示，2 营业厅已加载
	public int m_nStatus;

	public String salesCtrReq;
	public Dialog dialog;

	public String userAccount;
	public String userAccountType;
	public String userSalesCtr;
	public String userSalesCtrName;
	
	public List<Map<String, String>> selectedCtrList = new ArrayList<Map<String, String>>();
	/**
	 * Entries line up by position with the R.array.accounttype spinner items, and are used both to
	 * preselect the stored type and to map the chosen item back to a code.
	 */
	public String[] accountTypes = { "Z", "0", "1", "2", "3" };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.applydneycode);

		this.m_isEncryptData = true;

		Intent intent = getIntent();
		// getExtras() returns null when the launching intent carries no extras, so this activity
		// must be started with "p" and "t" set.
		pageParam = intent.getExtras().getString("p");
		tradeType = intent.getExtras().getString("t");

		m_nStatus = 0;
		salesCtrReq = "tc_mfuncno=501&tc_sfuncno=17";
		// tc_mfuncno=500&tc_sfuncno=69&inputtype=|inputtype|&inputid=|inputid|&trdpwd=|trdpwd|&mobileno=|mobileno|
		m_strReqUrl = "tc_mfuncno=500&tc_sfuncno=69";

		userAccount = SystemHUB.getParameter().getRecord(9);
		userAccountType = SystemHUB.getParameter().getRecord(8);
		userSalesCtr =SystemHUB.getParameter().getRecord(15);
		userSalesCtrName =SystemHUB.getParameter().getRecord(16);
		salesCtr = (Spinner) this.findViewById(R.id.salesctrlist);
		accountType = (Spinner) this.findViewById(R.id.keytypelist);
		account = (EditText) this.findViewById(R.id.account);
		pwd = (EditText) this.findViewById(R.id.pwd);

		ArrayAdapter<CharSequence> typeAdapter = ArrayAdapter
				.createFromResource(this, R.array.accounttype,
						android.R.layout.simple_spinner_item);
		typeAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		accountType.setAdapter(typeAdapter);

		// Preselects the spinner item whose code equals stored record 8; with no match the spinner
		// keeps its default item.
		for (int i = 0; i < accountTypes.length; i++) {
			if (accountTypes[i].equals(userAccountType)) {
				accountType.setSelection(i);
				break;
			}
		}
		account.setText(userAccount);

		m_isFirstShow = false;
		// When an account is already prefilled, focus goes straight to the password.
		if (userAccount != null && userAccount.length() > 0) {
			pwd.requestFocus();
		}
	}

	@Override
	public void onStart() {
		// 用户提示
		showDialog(SHOW_DYNCOD_WARN);
		
		// The base onStart runs while m_nStatus is still 0, so any request it triggers is built as
		// the sales-centre request.
		super.onStart();
		// 首次进入时标记为已显示
		if (m_nStatus == 0) {
			m_nStatus = 1;
		} 
	}

	@Override
	public Object buildRequestData() {
		// 获取营业厅的参数tc_mfuncno=501&tc_sfuncno=17
		if (m_nStatus == 0) {
			return salesCtrReq;
		} else {
			// 营业厅代码
			String salescode = "";

			// 用户选择的营业厅信息
			int index = salesCtr.getSelectedItemPosition();
			// The selected position is the position in selectedCtrList, and "c" holds the org_code
			// filled in by parseResponse. With no centre listed the code stays empty.
			if (index >= 0)
				salescode = selectedCtrList.get(index).get("c");

			// 用户选择的账户类型
			String type = "";
			// For an ArrayAdapter the item id equals the position, so this indexes accountTypes
			// from 0 ("Z") to 4 ("3").
			index = (int) accountType.getSelectedItemId();
			type = accountTypes[index];

			// 用户输入的账号
			String acc = account.getText().toString();
			// For type Z, a short account is left-padded to 8 digits and then prefixed with the
			// centre code. For example, "1234" becomes "00001234", and with code "0101" it becomes
			// "010100001234". An account of 8 to 11 characters only gets the prefix, and one of 12
			// or more is sent unchanged.
			if ("Z".equals(type)) {
				String temp = "00000000";
				temp += acc;
				if (acc.length() < 8) {
					acc = temp.substring(temp.length() - 8);
				}

				if (acc.length() < 12) {
					temp = salescode;
					temp += acc;
					acc = temp;
				}
			}
			// 用户输入的密码
			String password = pwd.getText().toString();

			String requestParam = this.m_strReqUrl + "&inputtype=";
			requestParam += type + "&inputid=";
			requestParam += acc + "&trdpwd=";
			// Only the password is URL-encoded; the type and account go into the query as they
			// are, followed by the mobile number from record 19.
			requestParam += URLEncoder.encode(password) + "&mobileno=";
			requestParam += SystemHUB.getParameter().getRecord(19);

			return requestParam;
		}
	}

	/**
	 * Stage 0 registers this activity with the comm service and sets RequestState to 1. Stage 1
	 * sends nothing. Stage 2 checks the inputs and then sends through the base class.
	 */
	public void makeRequest() {
		// 获取营业厅
		if (m_nStatus == 0) {
			if(salesCtrReq != null && !salesCtrReq.equals("")){
				SystemHUB.getCommServ().setCommand(this, this, this);
				SystemHUB.RequestState = 1;
			}
		} else if (m_nStatus > 1) {
			// Once the centres are bound, the application needs both account and password,
			// otherwise nothing is sent.
			if (account.getText().length() == 0
					|| pwd.getText().length() == 0) {
				showMessage(R.string.noinput);
				return;
			}
			super.makeRequest();
		}
	}

	public void parseRequestData(byte[] rspData, boolean error) {
		// The base parsing runs first for both outcomes.
		super.parseRequestData(rspData, error);

		if (error) {
			DialogParam dp = new DialogParam();
			dp.clear();
			dp.setActivity(0);
			dp.setReqCode(0);
			dp.setTitleId(R.string.dialog_title_message);
			dp.setMsg(SystemHUB.getCommServ().getErrorMessage());
			dp.setMainThread(false);
			showAlert(dp);
		} else {
			parseResponse(rspData);
		}
	}

	/**
	 * 分析返回数据
	 * 
	 * @param data
	 */
	public void parseResponse(byte[] data) {
		// Past stage 1 the response answers the token application; otherwise it is the
		// sales-centre list.
		if (m_nStatus > 1) {
			TCRS record = new TCRS(data);
			if (!record.IsError()) {
				record.moveFirst();
				while (!record.IsEof()) {
					// Each record is stored under its custid with the key "fundidlist,secuidlist"
					// and its seed.
					String key = record.getString("fundidlist") + ","
							+ record.getString("secuidlist");
					String seed = record.getString("seed");
					saveDynCode(record.getString("custid"), key, seed);
					record.moveNext();
				}
				
				// 申请成功
				DialogParam dp = new DialogParam();
				dp.clear();
				dp.setActivity(-1);
				dp.setReqCode(0);
				dp.setTitleId(R.string.dialog_title_result);
				dp.setMsgId(R.string.create_dynacode_success);
				dp.setMainThread(false);
				showAlert(dp);
				
			} else {
				DialogParam dp = new DialogParam();
				dp.clear();
				dp.setActivity(0);
				dp.setReqCode(0);
				dp.setTitleId(R.string.dialog_title_message);
				dp.setMsg(record.getErrMsg());
				dp.setMainThread(false);
				showAlert(dp);
			}

		} else {
			TCRS record = new TCRS(data);
			if (!record.IsError()) {
				record.moveFirst();
				String str;
				Map<String, String> map;
				while (!record.IsEof()) {
					// Each centre becomes a map with "n" for org_name and "c" for org_code,
					// appended without clearing any earlier entries.
					str = record.toString("org_name");
					map = new HashMap<String, String>();
					map.put("n", str);
					map.put("c", record.toString("org_code"));
					selectedCtrList.add(map);
					record.moveNext();
				}
			}

			// FILL_CONTENT is posted even for an error record set, so fillContent still binds the
			// list (possibly empty) and moves to stage 2.
			basicHandler.sendEmptyMessage(FILL_CONTENT);
		}
	}

	/**
	 * Acts only before stage 2: it binds the spinner and sets stage 2, which lets makeRequest send
	 * the application from then on.
	 */
	public void fillContent() {
		if (m_nStatus > 1) {
			return;
		} else {
			salesCtr.setAdapter(SalesCenterSetting.getAdapter(selectedCtrList,this));

			m_nStatus = 2;
		}
	}

	/**
	 * 保存动态令牌
	 * 
	 * @param cert
	 * @param key
	 * @param seed
	 */
	public void saveDynCode(String cert, String key, String seed) {
		// The seed bytes are encrypted with Constants.keyBytes before saving, and "saved" is
		// printed whatever saveAccountSeed returns.
		if (SystemHUB.getParameter().saveAccountSeed(cert, key,
				Utils.encryptMode(Constants.keyBytes, seed.getBytes()))) {

		}
		SystemHUB.println("saved");
	}

	/**
	 * The warning dialog leads to the instructions dialog on OK and finishes the activity on
	 * cancel. The success dialog finishes the activity on OK.
	 */
	public Dialog onCreateDialog(int id) {
		LayoutInflater inflater;
		switch (id) {
		case SHOW_DYNCOD_WARN:
			return new AlertDialog.Builder(ApplyDynCode.this)
			.setTitle("手机令牌说明")
			.setMessage(Constants.dynCodeRiskInfo)
			.setPositiveButton(R.string.submit_button, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					showDialog(SHOW_DYNCOD_INSTR);
				}
			})
			.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					finish();
				}})
			.create();
		case SHOW_DYNCOD_APP_SUCCESS:
			return new AlertDialog.Builder(ApplyDynCode.this)
			.setTitle("完成")
			.setMessage("手机动态令牌申请成功！")
			.setPositiveButton(R.string.submit_button, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		    }).create();
			
		case SHOW_DYNCOD_INSTR:
			inflater = LayoutInflater.from(ApplyDynCode.this);
			View layout = inflater.inflate(R.layout.newstk_content, null);
			final TextView msg = (TextView) layout.findViewById(R.id.noinfolabel);
			final CheckBox agree = (CheckBox) layout.findViewById(R.id.subscribe_accepted);
			// Only the agree checkbox changes posBtn's enabled state; its starting state comes
			// from the layout.
			final Button posBtn = (Button)layout.findViewById(R.id.subscribe_apply_btn);
			final Button negBtn = (Button)layout.findViewById(R.id.subscribe_refresh_btn);
			
			msg.setText(Constants.dynCodeInstructions);
			
			agree.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					posBtn.setEnabled(isChecked);
				}
			});
			
			posBtn.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {
					// The listeners read the dialog field when clicked, after it has been assigned
					// below, so they dismiss this dialog.
					dialog.dismiss();
				}
			});
			
			negBtn.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
					finish();
				}
			});
			
			dialog = new Dialog(ApplyDynCode.this);
			dialog.setCancelable(true);
			dialog.setTitle("手机令牌使用说明");
			dialog.setContentView(layout);
			return dialog;
			
		default:
			return super.onCreateDialog(id);
		}
	}
}
