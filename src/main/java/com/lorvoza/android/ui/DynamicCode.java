/*
 * Shows a one-time code for a stored account, along with the phone token's usage notes. onCreate
 * reads the stored dynamic-code accounts from SystemHUB parameters and sets selectedAccount,
 * directly when there is one account or through the spinner when there are several. The confirm
 * dialog opened by btn2 then calls showDynCode, which loads that account's seed record and
 * displays the generated code. The request in m_strReqUrl returns the usage text, which
 * parseRequestData copies into Constants and fillContent puts into the dialog view that btn1
 * shows.
 */
package com.lorvoza.android.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.dc.DCAlgorithm;
import com.talvirex.utils.TCRS;
import com.lorvoza.android.param.DialogParam;
import com.lorvoza.android.system.SystemHUB;
import com.lorvoza.android.utils.Constants;

import java.util.Date;

/**
 * 动态口令的申请界面  
 */
public class DynamicCode extends BasicActivity {
	public AlertDialog dialog;
	/**
	 * Inflated from the dialog layout and reused as the instruction dialog's content; textView
	 * lives inside it.
	 */
	public View view = null;
	public TextView textView;//动态令牌使用说明
	public boolean isReg = false;	
	public Spinner dynAccountsSpinner;
	public TextView dynCodeText;
	/**
	 * Key passed to getAccSeedFactor, taken from cursor column 2 of the chosen account row.
	 */
	public String selectedAccount;
	public TextView phoneNumText;
	public TextView infoText;
	
	@Override
	public void btn0OnClick() {
		startActivityForResult(SystemHUB.genIntent("appdyncode", 0, "申请手机令牌", "", this), REDIRECT);
	}
	
	@Override
	public void btn1OnClick() {
		// Does nothing until the usage text has been loaded into Constants.dynCodeInstructions.
		if (Constants.dynCodeInstructions.length()<1) return;
		showDialog(SHOW_DYNCOD_INSTR);
	}

	/** Shows the code of the chosen account after the confirm dialog. */
	@Override
	public void btn2OnClick() {
		showDialog(SHOW_DYNCOD_GEN_INSTR);
	}

	@Override
	public void fillContent() {
		textView.setText(Constants.dynCodeInstructions);
		//动态令牌使用说明
	}

	@Override
	public void onCreate(Bundle icicle) {
		m_isEncryptData = true;
		super.onCreate(icicle, R.layout.dynamiccode);
		m_strReqUrl = "tc_mfuncno=100&tc_sfuncno=5";
		
		view = LayoutInflater.from(this).inflate(R.layout.dc_selzjzh_dialog,null);
		textView = (TextView)view.findViewById(R.id.text);
		new DCAlgorithm();
		// Same id as textView but looked up in the activity layout, so this is a separate view
		// that shows the status and the generated code.
		infoText = (TextView)findViewById(R.id.text);
		phoneNumText = (TextView)findViewById(R.id.phone_num);
		dynAccountsSpinner =(Spinner)findViewById(R.id.dyn_accs_spinner);
		
		final Cursor dynCodCursor = SystemHUB.getParameter().getAllDynCodRecords();
		//载入保存in parms的动态口令账号信息
		
		if (dynCodCursor == null||dynCodCursor.getCount() < 1) {
			if (dynCodCursor != null)
				dynCodCursor.close();
			// With no stored accounts, the spinner is hidden and btn2 is disabled, so no code can
			// be requested.
			dynAccountsSpinner.setVisibility(View.GONE);
			infoText.setText(R.string.dync_code_need_login);
			btn2.setEnabled(false);
		} else {
			new Date();
			// Several accounts: the cursor stays open because the spinner adapter and its listener
			// keep reading it.
			if (dynCodCursor.getCount() > 1) {
				infoText.setText(R.string.dync_code_promp);
				phoneNumText.setText("令牌绑定手机号为：" + SystemHUB.getParameter().getRecord(19));
				
				// SimpleCursorAdapter requires an _id column in the cursor; column 2, the account's
				// ids, finds its seed.
				SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, android.R.layout.simple_spinner_item, dynCodCursor, 
						new String[]{"account"}, new int[]{android.R.id.text1});
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				dynAccountsSpinner.setAdapter(adapter);
							
				dynAccountsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
					public void onItemSelected(AdapterView<?> parent, View itemView, int position, long id) {
						dynCodCursor.moveToPosition(position);
						selectedAccount = dynCodCursor.getString(2);
					}
					public void onNothingSelected(AdapterView<?> parent){}
				});
			}else if (dynCodCursor.getCount() == 1) {
				// One account: it is chosen without a spinner, and the cursor is closed at once
				// because nothing reads it later.
				dynCodCursor.moveToFirst();
				dynAccountsSpinner.setVisibility(View.GONE);
				infoText.setText("账号：" + dynCodCursor.getString(1));
				selectedAccount = dynCodCursor.getString(2);
				dynCodCursor.close();
				phoneNumText.setText("令牌绑定手机号为：" + SystemHUB.getParameter().getRecord(19));
			} else {
				infoText.setText(R.string.dync_code_need_login);
				dynAccountsSpinner.setVisibility(View.GONE);
				phoneNumText.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void parseRequestData(byte[] raw, boolean isRawError) {
		// 此处请求应答处理
		super.parseRequestData(raw, isRawError);
		if (isRawError) {
			DialogParam param = new DialogParam();
			param.clear();
			param.setActivity(0);
			param.setReqCode(0);
			param.setTitleId(R.string.promp);
			param.setMsg(SystemHUB.getCommServ().getErrorMessage());
			param.setMainThread(false);
			showAlert(param);
			return;
		}
		TCRS tept = new TCRS(raw);
		if (!tept.IsError()) {
			tept.moveFirst();
			// Each record overwrites both fields, so the last record's direction and riskinfo are
			// kept.
			while(!tept.IsEof()) {
				Constants.dynCodeInstructions = tept.toString("direction");
				Constants.dynCodeRiskInfo = tept.toString("riskinfo");
				tept.moveNext();
			}
		}
		// Posted even when the reply is a server error, so fillContent then shows whatever text is
		// already held.
		basicHandler.sendEmptyMessage(FILL_CONTENT);
	}

	@Override
	public Dialog onCreateDialog(int id) {
		switch (id) {
			case SHOW_DYNCOD_INSTR:
				// Android keeps a dialog made through showDialog, so this runs once per id; later
				// text arrives through fillContent writing to the same textView.
				textView.setText(Constants.dynCodeInstructions);
				dialog = new AlertDialog.Builder(this)
				.setTitle("手机令牌使用说明")
				.setView(view)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.create();
				return dialog;
			case SHOW_DYNCOD_GEN_INSTR:
				return new AlertDialog.Builder(this)
					.setIcon(R.drawable.alert_dialog_icon)
					.setTitle("重要提示")
					.setMessage("请在需要时生成口令。")
					.setPositiveButton(R.string.yes,new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int whichButton){
							dialog.dismiss();
							showDynCode();
						}
					}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int whichButton){
							dialog.dismiss();
						}
					})
					.create();
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	public void setBtnsText() {
		// 此处设置BTN显示的文本内容
		btn0.setText("申请");
		btn1.setText("说明");
		btn2.setText("键盘");
		btn3.setText(R.string.back);
		
	}
	
	/**
	 * 定位所选账号的种子因子记录
	 */
	public void showDynCode(){
		// Accounts shorter than two characters, including an empty one, get the login prompt
		// instead.
		if (selectedAccount.length() > 1) {
			Cursor cs = SystemHUB.getParameter().getAccSeedFactor(selectedAccount);
			cs.moveToFirst();
			// Seed record columns 0, 1 and 2 are passed as a string, bytes and an int to
			// SystemHUB.genDynCode, and the result replaces the text in infoText.
			infoText.setText(SystemHUB.genDynCode(cs.getString(0), cs.getBlob(1), cs.getInt(2), true));
			cs.close();
		} else {
			this.showMessage(R.string.dync_code_need_login);
		}
	}
	
	
	@Override
	public void onStart() {
		// When instructions or risk info are already held from an earlier reply, the flag is
		// cleared before super.onStart runs.
		if (Constants.dynCodeInstructions.length()>0||Constants.dynCodeRiskInfo.length()>0) {
			needRefreshOnStartFlg = false;
		}
		super.onStart();
	}
}
