/*
 * Runs the logon sequence as a small state machine kept in m_nState. onStart resets to the initial
 * state and loads the stored name and password. makeRequest sends the first command, whose body
 * buildRequestData builds from an RSA-wrapped key and the credentials. parseRequestData stores the
 * session and compares versions, then opens registration or the main frame, keeps update text, or
 * schedules a second request one second later. onTimeoutNotify sends that second request, and
 * saveSystemMenu stores its reply before the main frame opens. The activity also offers a
 * no-network dialog and helpers that read and rewrite carrier APN rows.
 */
package com.lorvoza.android.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.talvirex.ENOCoder.Hex;
import com.talvirex.ENOCoder.RSA;
import com.talvirex.kjava.system.ENOTimeout;
import com.talvirex.kjava.system.TimeoutNotify;
import com.talvirex.protocol.ENOBodyCodec;
import com.talvirex.utils.ENOUtils;
import com.talvirex.utils.TCRS;
import com.lorvoza.android.R;
import com.lorvoza.android.config.SysConfig;
import com.lorvoza.android.param.DialogParam;
import com.lorvoza.android.system.SystemHUB;
import com.lorvoza.android.utils.APNMatchTools;
import com.lorvoza.android.utils.Constants;

import java.util.ArrayList;
import java.util.List;

public class LorvozaLogon extends BasicActivity implements TimeoutNotify {
	/** 状态标志，刚进入 */
	public static final int _state_init = 0;
	/**
	 * Set when the session comes back empty or the menu data fails to save; makeRequest does
	 * nothing here until onStart or a transport error resets the state to the initial one.
	 */
	public static final int _state_error = -1;
	/** 状态标志，请求session成功 */
	public final static int _state_getSession_reqOK = 1;
	/** 状态标志，获得session成功 */
	public final static int _state_getSession_OK = 2;
	/** 状态标志，发送请求认证成功 */
	public final static int _state_login_reqOK = 3;
	/** 状态标志，认证成功 */
	public final static int _state_login_OK = 4;
	/** 状态标志，进入注册状态 */
	public final static int _state_to_regist = 5;
	/** 登录界面状态 */
	public int m_nState;
	/** 是否曾经登录 */
	public boolean m_REGISTED;
	/** 用户登录名 */
	public String m_phonenum;
	/** 用户登录密码 */
	public String m_pwd;
	/** 对话框参数 */
	public DialogParam param;
	
	/** 新版本更新信息 */
	public String m_nvInfo;
	/** 最新版本号 */
	public static String lastVer;
	/** 未注册，显示注册信息 */
	public String pnonregistedInfo = "";
	/** 帮助说明信息 */
	public String helpInfo = "";
	public boolean m_needdrawFace = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Cleared first, since parseRequestData drops every reply while this flag is set.
		Constants.isExitApp = false;
		super.onCreate(savedInstanceState, R.layout.activity_lorvoza_logon);
		SystemHUB.initialize(this);
	}
	
	@Override
	public Dialog onCreateDialog(int id) {
		switch (id) {
			case NO_INTERNET_CONNECTION:
				// Offers to open the wireless settings screen; any other dialog id falls through
				// to the base class.
				return new AlertDialog.Builder(this).setTitle("没有网络连接")
						.setMessage("没检测到可用网络连接，是否转到网络设置界面？")
						.setNegativeButton(R.string.btn_no_msg, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).setPositiveButton(R.string.btn_ok_msg, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent(
										"android.settings.WIRELESS_SETTINGS");
								startActivity(intent);
							}
						}).create();
		}
		return super.onCreateDialog(id);
	}
	
	@Override
	public void onStart() {
		//第一次登录默认不需要更新
		m_nvInfo = null;

		// 请求session
		m_nState = _state_init;
		m_isLogonPage = true;
		m_phonenum = SystemHUB.getParameter().getRecord(19);
		m_pwd = SystemHUB.getParameter().getRecord(20);
		// Counts as registered only when both stored values are non-empty; this sets loginType and
		// decides whether the server's isok flag is used.
		if (m_phonenum == null || m_phonenum.equals("") || m_pwd == null
				|| m_pwd.equals(""))
			m_REGISTED = false;
		else
			m_REGISTED = true;

		// 判断是否显示欢迎界面和帮助界面
		if(SystemHUB.getParameter().getRecord(3).compareTo("0") == 0)
		{
			// Shown only when stored record 3 equals "0", as a message on the main thread.
			param = new DialogParam();
			param.clear();
			param.setActivity(0);
			param.setReqCode(0);
			param.setMsgId(com.lorvoza.android.R.string.face_string);
			param.setMainThread(true);
			showMessage(param);
		}
		super.onStart();
	}

	@Override
	public void btn0OnClick() {
		// 令牌
		SystemHUB.switchToWnd("dyncode", 0, "手机令牌", "", this);
	}

	@Override
	public void btn2OnClick() {
		// 参数设置
		SystemHUB.switchToWnd("cssz", 0, "参数设置", "", this);
	}

	@Override
	public void btn3OnClick() {
		// 退出
		SystemHUB.exitApp();
		finish();
	}

	@Override
	public void makeRequest() {
		// Only the initial state sends, and the state moves on before the command is issued, so a
		// repeated call cannot start a second session request.
		if (m_nState == _state_init) {
			SystemHUB.RequestState = 1;

			m_nState = _state_getSession_reqOK;
			SystemHUB.getCommServ().setCommand(
							100, 1, this,
							this, this);
		}
	}

	@Override
	public Object buildRequestData() {
		String strRtn = "";
		if (m_nState == _state_getSession_reqOK) {
			// The key is RSA-encrypted with the loaded public key and hex-encoded; if the key
			// fails to load, the body stays empty. The same userKey also goes into the comm
			// service's login command. The password is sent only as an MD5 of the login name
			// followed by the password.
			String strMsg = SystemHUB.getKey();

			// 发送用户名和密码
			RSA rc = new RSA();
			if (rc.loadPublicKey()) {
				byte[] retByte = rc.encode(strMsg.getBytes());

				String uk = "userKey=" + Hex.encode(retByte);

				SystemHUB.getCommServ().setLoginCmd(uk + "&softName=" + SystemHUB.m_SoftID);

				strRtn = uk
						+ "&loginType="
						+ (m_REGISTED ? "1" : "0")
						+ "&loginID="
						+ m_phonenum
						+ "&loginPwd="
						+ ENOUtils.str2MD5(m_phonenum + m_pwd);
			}
		} else if (m_nState == _state_login_reqOK) // 请求默认股集
		{
			// An empty stored version falls back to the build's own version string.
			String curVers = SystemHUB.getParameter().getRecord(13);
			if ("".equals(curVers))
				curVers = SysConfig.getSysVer();

			strRtn = "&curver=" + curVers + "&lastver=" + lastVer;
		}
		return strRtn;
	}

	@Override
	public void parseRequestData(byte[] data, boolean isError) {
		if(Constants.isExitApp)
			return;
		SystemHUB.RequestState = 2;
		
		// A transport failure returns to the initial state, so the next makeRequest sends the
		// session request again.
		if (isError) {
			// 刷新 sends the logon again
			m_nState = _state_init;
			param = new DialogParam();
			param.clear();
			param.setActivity(0);
			param.setReqCode(0);
			param.setTitleId(com.lorvoza.android.R.string.res_err_title);
			param.setMsg(SystemHUB.getCommServ().getErrorMessage());
			param.setMainThread(false);
			showAlert(param);
			return;
		}
		if (m_nState == _state_getSession_reqOK) // 认证
		{
			// 读取认证返回值
			TCRS rs = new TCRS(data);
			// 有正确返回，存储session信息，同时跳入股集请求
			String msg;
			// On an error or empty reply the state stays at the session-request step, so
			// makeRequest will not resend until onStart resets it.
			if (rs.IsError() || rs.IsEof()) {
				param = new DialogParam();
				param.clear();
				param.setActivity(0);
				param.setReqCode(0);
				param.setTitleId(com.lorvoza.android.R.string.auth_fail);
				param.setMsg(rs.getErrMsg());
				param.setMainThread(false);
				showAlert(param);
				msg = "msg : " + rs.getErrMsg();
				SystemHUB.println(msg);
				return;
			}
			
			//认证
			byte isOk = rs.getByte("isok");
			
			// 取session信息
			SystemHUB.m_session = rs.toString("session");
			if("".equals(SystemHUB.m_session))
			{
				m_nState = _state_error;
				param = new DialogParam();
				param.clear();
				param.setActivity(0);
				param.setReqCode(0);
				param.setTitleId(com.lorvoza.android.R.string.auth_fail);
				param.setMsgId(com.lorvoza.android.R.string.error);
				param.setMainThread(false);
				showAlert(param);
				return;
			}
			
			// 取最新版本号信息
			lastVer = rs.toString("prd_soft_versn");
			
			//未注册，显示注册信息
			pnonregistedInfo = rs.getUniString("reginfo");
			
			//帮助说明信息
			helpInfo = rs.toString("help");
			
			// 资讯和提醒数据
			SystemHUB.isPopView = rs.toString("popmsg");
			SystemHUB.isAutoRefresh = rs.toString("refresh");
			
			// A non-empty servurl changes the server address the comm service uses.
			String url = rs.toString("servurl");
			if(url != null && !url.equals(""))
				SystemHUB.getCommServ().setServerAdrress(url);

			String curVers = SystemHUB.getParameter().getRecord(13);
			
			// The server's isok counts only for a stored user; an unregistered user never logs in
			// here.
			boolean bLogin = m_REGISTED ? isOk == 1 : false;
			String sysVer = curVers;
			if ("".equals(curVers))
				sysVer = SysConfig.getSysVer();
			
			// The version check is skipped in debug builds and for an accepted user who has no
			// stored version yet; both cases go straight to the delayed second request.
			if (!SysConfig.isDebug() && (bLogin && "".equals(curVers)) == false) {
				
				// Versions are compared as strings with compareTo, so the first three characters
				// decide, e.g. "3.2" beats "3.1"; both strings need at least three characters or
				// substring throws.
				String firstOne = lastVer.substring(0, 3);
				String lastOne = sysVer.substring(0, 3);
				
				if(firstOne.compareTo(lastOne) > 0)
				{
					m_nvInfo = rs.toString("prd_updateinfo");
					// With update text present, the method returns with the state unchanged and
					// the text kept in m_nvInfo.
					if(m_nvInfo != null && m_nvInfo.length() > 0) //更新版本
						return;
					else//没有版本信息，显示提示信息
					{
	                	m_nState = _state_login_OK;
	                	param = new DialogParam();
						param.clear();
						param.setActivity(1);
						param.setReqCode(REQUEST_CODE_MAINFRAME);
						param.setMsgId(com.lorvoza.android.R.string.login_ok);
						param.setMainThread(false);
						showMessage(param);
						return;
					}
				}
				
				if (!bLogin)// 未注册
				{
					m_nState = _state_to_regist;
					param = new DialogParam();
					param.clear();
					param.setActivity(2);
					param.setReqCode(REQUEST_CODE_REGISTER);
					param.setMsgId(com.lorvoza.android.R.string.regist_ok);
					param.setMainThread(false);
					
					Bundle extras = new Bundle();
					extras.putString("notRegInfo", pnonregistedInfo);
					extras.putString("helpInfo", helpInfo);
					
					param.setExtras(extras);
					
					showMessage(param);
					return;
				}else			
				{
						// 有新股集时延时1s后请求股集
						if(lastVer.substring(6).compareTo(sysVer.substring(6)) > 0)
						{
							m_nState = _state_getSession_OK;
							ENOTimeout.wakeupAfter(this, -1, 1000L);
						}else
						{
							// 股集无变化
		                	m_nState = _state_login_OK;
		                	param = new DialogParam();
							param.clear();
							param.setActivity(1);
							param.setReqCode(REQUEST_CODE_MAINFRAME);
							param.setMsgId(com.lorvoza.android.R.string.login_ok);
							param.setMainThread(false);
							showMessage(param);
						}
				}
			}else //第一次运行不需要更新信息取session
			{
				m_nState = _state_getSession_OK;
				ENOTimeout.wakeupAfter(this, -1, 1000L);
			}
		} else if (m_nState == _state_login_reqOK) {
			// Reply to the second request; the main frame opens only if every result set was
			// saved.
			if (saveSystemMenu(data)) {
				m_nState = _state_login_OK;
				param = new DialogParam();
				param.clear();
				param.setActivity(1);
				param.setReqCode(REQUEST_CODE_MAINFRAME);
				param.setMsgId(com.lorvoza.android.R.string.login_ok);
				param.setMainThread(false);
				showMessage(param);
			} else {
				m_nState = _state_error;
				param = new DialogParam();
				param.clear();
				param.setActivity(0);
				param.setReqCode(0);
				param.setTitleId(com.lorvoza.android.R.string.auth_fail);
				param.setMsgId(com.lorvoza.android.R.string.menu_fetch_error);
				param.setMainThread(false);
				showAlert(param);
				return;
			}
		}
	}

	/**
	 * Splits the reply into several result sets and stores each good one by its record info:
	 * sys.menu as 1, sys.conf as 3, anything else as 2. A failed set is logged and makes the
	 * result false, but later sets are still saved. Only full success records the version, the
	 * build version in debug and lastVer otherwise, so a partial save leaves the old version
	 * stored.
	 */
	public static boolean saveSystemMenu(byte[] data) {
		TCRS[] rsarry;
		int i;
		rsarry = TCRS.buildMRS(data, 0);
		boolean bOK = true;
		String info;
		for (i = 0; i < rsarry.length; i++) {
			if (!rsarry[i].IsError()) {
				byte[] sysdata = rsarry[i].getData();
				int saveID;
				if (rsarry[i].getRecordInfo().equals("sys.menu")) {
					saveID = 1;
				} else if (rsarry[i].getRecordInfo().equals("sys.conf")) {
					saveID = 3;
				} else {
					saveID = 2;
				}
				SystemHUB.getParameter().saveSystemData(saveID, sysdata);
			} else {
				info = rsarry[i].getErrMsg();
				SystemHUB.println(info);
				bOK = false;
			}
		}
		if (bOK) {
			if(SysConfig.isDebug())
			{
				SystemHUB.getParameter().saveRecord(13, SysConfig.getSysVer());
			}else
			{
				SystemHUB.getParameter().saveRecord(13, lastVer);
			}
		}
		return bOK;
	}

	@Override
	public void onTimeoutNotify(int i) {
		// Acts only in the state set before the delayed wakeup, so a wakeup in any other state is
		// ignored. The state moves on first so that the reply is routed to saveSystemMenu; the
		// command carries the Blowfish encryption flag.
		if (m_nState == _state_getSession_OK) {
			SystemHUB.RequestState = 1;

			// 请求股集和代码
			m_nState = _state_login_reqOK;
			// 请求股集
			SystemHUB.getCommServ().setCommand(
							100, 2, this,this, 
							this, ENOBodyCodec.ENCRYPT_BLOWFISH, true);
		}
	}
	
	@Override
	public void setBtnsText() {
		super.setBtnsText();
		btn0.setText("令牌");
		btn2.setText(R.string.cssz);
	}

	// APN接入点信息
	public static class APN{
		public String id;
		public String apn;
		public String type;
	}
	
	public Uri uri = Uri.parse("content://telephony/carriers");

	/**
	 * Writes each row's apn and type back through APNMatchTools.matchAPN, matching rows by _id.
	 */
	public void openAPN()
	{
		List<APN> apns = this.getAPNList();
		for (APN mapn : apns)
		{
			ContentValues cr = new ContentValues();
			String apnValue = APNMatchTools.matchAPN(mapn.apn);
			String typeValue = APNMatchTools.matchAPN(mapn.type);
			cr.put("apn", apnValue);
			cr.put("type", typeValue);
			getContentResolver().update(uri, cr, "_id=?", new String[]{mapn.id});
		}
	}
	public void closeAPN()
	{
		List<APN> apns = this.getAPNList();
		for (APN mapn : apns)
		{
			ContentValues cr = new ContentValues();
			// Appends "mdev" to the matched apn and type values of every row.
			String apnValue = APNMatchTools.matchAPN(mapn.apn)+"mdev";
			String typeValue = APNMatchTools.matchAPN(mapn.type)+"mdev";
			cr.put("apn", apnValue);
			cr.put("type", typeValue);
			getContentResolver().update(uri, cr, "_id=?", new String[]{mapn.id});
		}
		
	}
	
	/**
	 * Reads every carrier row into an APN and logs each one; a null cursor yields an empty list,
	 * and the cursor is closed after reading.
	 */
	public List<APN> getAPNList()
	{
		String[] projection = new String[]{"_id,apn,type,current"};
		Cursor cr = getContentResolver().query(uri, projection, null, null, null);
		List<APN> apnlist = new ArrayList<APN>();
		while(cr != null && cr.moveToNext())
		{
			Log.d("Main.getAPNList()",cr.getString(cr.getColumnIndex("_id"))+"  "+
					cr.getString(cr.getColumnIndex("apn"))+"  "+
					cr.getString(cr.getColumnIndex("type"))+"  "+
					cr.getString(cr.getColumnIndex("current")));
			APN mapn = new APN();
			mapn.id = cr.getString(cr.getColumnIndex("_id"));
			mapn.apn = cr.getString(cr.getColumnIndex("apn"));
			mapn.type = cr.getString(cr.getColumnIndex("type"));
			apnlist.add(mapn);
		}
		if(cr != null)
		{
			cr.close();
		}
		return apnlist;
	
	}
	

}
