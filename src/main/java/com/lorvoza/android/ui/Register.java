/*
 * Registration screen: the user enters an 11-character phone number, a registration request is
 * sent, and on success the reply and number are stored and a login request may follow before the
 * main frame opens. m_nState records which request is in flight, and both buildRequestData and
 * parseRequestData branch on it, so it is set before each setCommand call. If no current version
 * (record 13) is stored after registration, the login request is deferred one second through
 * ENOTimeout, whose callback is onTimeoutNotify.
 */
package com.lorvoza.android.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.talvirex.kjava.system.ENOTimeout;
import com.talvirex.kjava.system.TimeoutNotify;
import com.talvirex.protocol.ENOBodyCodec;
import com.talvirex.utils.TCRS;
import com.lorvoza.android.R;
import com.lorvoza.android.config.SysConfig;
import com.lorvoza.android.param.DialogParam;
import com.lorvoza.android.system.SysParameter;
import com.lorvoza.android.system.SystemHUB;

public class Register extends BasicActivity implements TimeoutNotify{
	
	public EditText regPhoneNum;
	public String helpInfo;
	public String helpinfo;
	public static final int error = -1;
	public static final int init = 0;
	public static final int regist_reqOK = 1;
	public static final int regist_OK = 2;
	public static final int login_reqOK = 3;
	public static final int login_OK = 4;
	public final int REQUEST_CODE_MAINFRAME = 1;
	public int m_nState;
	public SysParameter m_ep;
	public String m_phonenum;
	public DialogParam param;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_register);
		Bundle b = this.getIntent().getExtras().getBundle("args");
		helpInfo =b.getString("helpInfo");
		
		regPhoneNum = (EditText)this.findViewById(R.id.regPhoneNum);
		TextView textview = (TextView)this.findViewById(R.id.regInfo);
		String tv = getResources().getString(R.string.regInfo);
		// Each "?" in the info string is replaced by the registration SMS text, but that text is
		// shown only when the trimmed SMS is longer than five characters; otherwise the
		// caller-supplied notRegInfo is shown.
		tv = tv.replace("?", SysConfig.getRegSms());
		if(SysConfig.getRegSms().trim().length() > "db  a".length())
		textview.setText(tv);
		else {
			textview.setText(b.getString("notRegInfo"));
		}
		((Button)this.findViewById(R.id.regInfoHelp)).setOnClickListener(new  View.OnClickListener(){
            public void onClick(View view){
           
            	Register.this.showAlert(R.string.doorLogonHelp,helpInfo);	
            }
        });
		
		((Button)this.findViewById(R.id.regPointsBtn)).setOnClickListener(new  View.OnClickListener() {
			public void onClick(View view) {
				String phoneNum = regPhoneNum.getText().toString();
				// Only the length is checked, so any 11 characters pass, and an empty string
				// already fails the length test.
				if (phoneNum.equals("") || phoneNum.length() != 11) {					
					
					Register.this.showMessage(R.string.retPhone);
				} else {
					// The state is set before the command is queued, so the request is built and
					// answered as a registration request.
					m_nState = regist_reqOK;
					SystemHUB.RequestState = 1;
					SystemHUB.getCommServ().setCommand(100, 3, Register.this,
							Register.this, Register.this, ENOBodyCodec.ENCRYPT_BLOWFISH, true);
				}
			}
		});

		((Button)this.findViewById(R.id.regSend)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent it = new Intent(Intent.ACTION_SENDTO,
						Uri.parse("smsto:90000"));
				it.putExtra("sms_body", SysConfig.getRegSms());
				it.putExtra("key_message_body", SysConfig.getRegSms());
				it.putExtra("key_exit_on_sent", true);
				startActivity(it);
			}
		});
		
        m_isFirstShow = false;
        m_nState = init;
        m_ep = SystemHUB.getParameter();
        // Record 19 holds the phone number saved after a successful registration, so a returning
        // user sees it prefilled.
        m_phonenum = m_ep.getRecord(19);
        
        if (m_phonenum != null) {
        	regPhoneNum.setText(m_phonenum);
        }	
	}
	
	@Override
	public Object buildRequestData() {
		String reqstr = "";
        // Registration sends only the phone number, login sends the current and last versions, and
        // any other state sends an empty string.
        if (m_nState == regist_reqOK) { 
        	reqstr += "mobile=" + regPhoneNum.getText().toString();
		} else if (m_nState == login_reqOK) {
			String curver = SystemHUB.getParameter().getRecord(13);
			if("".equals(curver))curver = SysConfig.getSysVer();
			reqstr += "&curver="+curver;
			reqstr += "&lastver="+ LorvozaLogon.lastVer;
		}
		return reqstr;
	}

	@Override
	public void parseRequestData(byte[] data, boolean isError) {
		// Marks the request as answered; both send paths set it to 1.
		SystemHUB.RequestState = 2;
		if (isError) {
			m_nState = error;
			param = new DialogParam();
			param.clear();
			param.setActivity(0);
			param.setReqCode(0);
			param.setTitleId(R.string.retTitle);
			param.setMsg(SystemHUB.getCommServ().getErrorMessage());
			param.setMainThread(false);
			this.showAlert(param);
		
		} else {
			if (m_nState == regist_reqOK) {
				TCRS recSet = new TCRS(data);
				if (!recSet.IsError() && !recSet.IsEof()) {
					
					/**
					 * 保存返回信息和手机号码
					 */
					try {
						// Column 0 of the reply goes to record 20 and the number to record 19; a
						// failure while saving is ignored and the flow continues.
						m_ep.saveRecord(20, recSet.toString(0));
						m_phonenum = regPhoneNum.getText().toString();
						m_ep.saveRecord(19, m_phonenum);
					}catch (Exception e) {
						
					}
					
					String curver = SystemHUB.getParameter().getRecord(13);
				
					// Without a stored version, a login request is needed first; it is scheduled
					// one second later, and the success message waits for its reply.
					if("".equals(curver)){

						ENOTimeout.wakeupAfter(this, -1, 1000);
						return;
					}
			
					m_nState = login_OK;
					param = new DialogParam();
					param.clear();
					param.setActivity(1);
					param.setReqCode(REQUEST_CODE_MAINFRAME);
					param.setMsgId(R.string.retMessage);
					param.setMainThread(false);
					this.showMessage(param);
					
				} else {
					
					m_nState = error;
					param = new DialogParam();
					param.clear();
					param.setActivity(0);
					param.setReqCode(0);
					param.setTitleId(R.string.retTitle);
					param.setMsg(recSet.getErrMsg());
					param.setMainThread(false);
					this.showAlert(param);
					
				}
			} else if (m_nState == login_reqOK) {
				// The login reply counts as success only if the system menu it carries is saved.
				if (LorvozaLogon.saveSystemMenu(data)) {
					m_nState = login_OK;
					param = new DialogParam();
					param.clear();
					param.setActivity(1);
					param.setReqCode(REQUEST_CODE_MAINFRAME);
					param.setMsgId(R.string.retMessage);
					param.setMainThread(false);
					this.showMessage(param);
				} else {
					m_nState = error;
					param = new DialogParam();
					param.clear();
					param.setActivity(0);
					param.setReqCode(0);
					param.setMsgId(R.string.retMessage2);
					param.setMainThread(false);
					this.showMessage(param);
				}
			}
		}
	}
	
	@Override
	public void onTimeoutNotify(int arg0) {
		SystemHUB.RequestState = 1;
		// Switching to login_reqOK before sending makes buildRequestData add the version
		// parameters and routes the reply to the login branch.
		m_nState = login_reqOK;
		SystemHUB.getCommServ().setCommand(100, 2, this, this,
				this, ENOBodyCodec.ENCRYPT_BLOWFISH, true);	
	}
	 
	
}
