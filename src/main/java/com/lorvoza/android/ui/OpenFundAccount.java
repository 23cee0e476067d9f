/*
 * Form for opening a fund account with a chosen fund company. m_nState drives a chain of requests:
 * the company list (fetched only when SystemHUB has none cached), then the customer's own details,
 * then the open request when button 0 is pressed. makeRequest moves the state one step and hands
 * this activity to the comm service with the Blowfish codec flag; buildRequestData picks the
 * request by state. parseRequestData stores each reply by state, moves the state on, and sends
 * FILL_CONTENT; fillContent refreshes the company spinner and either shows the details or issues
 * the next request.
 */
package com.lorvoza.android.ui;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.talvirex.ENOCoder.Hex;
import com.talvirex.protocol.ENOBodyCodec;
import com.talvirex.utils.ENOUtils;
import com.talvirex.utils.TCRS;
import com.lorvoza.android.param.DialogParam;
import com.lorvoza.android.system.SystemHUB;

import java.util.ArrayList;
import java.util.List;

public class OpenFundAccount extends BasicActivity{
	
	//状态
	public static final int fundCompReq = 0;//需要请求基金公司代码
	public static final int fundCompReqSend = 1;//已发出基金公司代码请求
	public static final int fundCompReqOk = 2;//基金公司代码已取得
	public static final int CustomInfoReq = 3;//取客户信息请求
	public static final int CustomInfoReqOk = 4;
	public static final int CardTypeReq = 5;//证件类型请求，暂时不用
	public static final int openReq = 6;//开户请求
	public TCRS m_tFundComp = null; //基金公司代码

	
	public Spinner fundCompanySpinner;
	public Spinner creditialTypeSpinner;
	public EditText nameText;
	public EditText sexText;
	public EditText creditialNumText;
	public EditText contactNumText;
	public EditText contactAddText;
	public EditText postCodeText;
	public TCRS m_tCustomInfo = null;
	public int m_nState ;//状态
	public String name;
	public String sex;
	public String creditialNum;
	public String contactAdd;
	public String postCode;
	/**
	 * Kept in step with fundCompanyCodeList: position i in the spinner names the company whose
	 * code is at i in the code list.
	 */
	public List<String> fundCompanyNameList = new ArrayList<String> ();
	public List<String> fundCompanyCodeList = new ArrayList<String> ();
	
	/**
	 * Parallel to creditialCodes; the spinner position picks the code sent as idtype.
	 */
	public String[] creditialTypes ={ "身份证","护照","营业执照","军官证","其他","组织机构代码","社会团体"};
	public String[] creditialCodes ={ "0","1","2","3","4","A","B"};
	public String contactNum;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		this.m_isFirstShow = false;

		m_tFundComp = SystemHUB.getFundComp();
    	m_nState = fundCompReqOk;//状态
     	// With no cached list the first request fetches companies; with a cache the lists are
     	// filled now and the state starts at fundCompReqOk, so the first request asks for customer
     	// details.
     	if(m_tFundComp == null){
    		//开户之前先取得基金公司代码
    		m_nState = fundCompReq;//状态
    	}else{
    		if(m_tFundComp.getRecords() > 0){
    		m_tFundComp.moveFirst();
    		while(!m_tFundComp.IsEof()){
    			// Column 1 holds the company name, column 0 its code.
    			fundCompanyNameList.add(m_tFundComp.toString(1));
    			fundCompanyCodeList.add(m_tFundComp.toString(0));
    			m_tFundComp.moveNext();
    		}}
    		else{
    			// The empty code marks this placeholder, which btn0OnClick refuses.
    			fundCompanyNameList.add("没有相关基金公司");
    			fundCompanyCodeList.add("");
    		}
    	}
		super.onCreate(savedInstanceState,R.layout.openfundaccount);
		
	  	fundCompanySpinner = (Spinner) this.findViewById(R.id.OpenFundAccount_Spinner0);
	  	
	  	creditialTypeSpinner = (Spinner) findViewById(R.id.OpenFundAccount_Spinner);
	  	
	  	nameText = (EditText)findViewById(R.id.OpenFundAccount_EditText0);
	  	
	  	sexText = (EditText)findViewById(R.id.OpenFundAccount_EditText1);
	  	
	  	creditialNumText = (EditText)findViewById(R.id.OpenFundAccount_EditText2);
		
		contactNumText = (EditText)findViewById(R.id.OpenFundAccount_EditText3);
		
		contactAddText = (EditText)findViewById(R.id.OpenFundAccount_EditText4);
		
		postCodeText = (EditText)findViewById(R.id.OpenFundAccount_EditText5);
		
		// 证件类型
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,creditialTypes);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		creditialTypeSpinner.setAdapter(adapter);

	}
	
	@Override
	public void fillContent() {
		//基金公司选单
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,fundCompanyNameList);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		fundCompanySpinner.setAdapter(adapter);
		
		// Once details have arrived they are shown; until then each fill waits while the comm
		// service reports work and then issues the next request in the chain.
		if(m_nState == CustomInfoReqOk){
			nameText.setText(name) ;
			sexText.setText(sex);
			creditialNumText.setText(creditialNum);
			contactAddText.setText(contactAdd);
			postCodeText.setText(postCode);
		}else{
			while(SystemHUB.getCommServ().getIsWorking()){};
			
			makeRequest();
		}
		
	}
	
	@Override
	public void btn0OnClick(){
	
		// Only contact number, address and post code are checked here, since name, id number and
		// sex in the open request come from m_tCustomInfo, not from the edit fields.
		if("".equals(fundCompanyCodeList.get(fundCompanySpinner.getSelectedItemPosition()))){
			showMessage("请选择要开户的基金公司!");
			return;
		}

		if("".equals(contactNumText.getText().toString()) || "".equals(contactAddText.getText().toString())|| "".equals(postCodeText.getText().toString())){
			showMessage("请输入完整的信息！");
			return;
		}
		
		m_nState = openReq;
		makeRequest();
		return;
	}
	
	@Override
	public void btn1OnClick(){
    	
    }

	
	
	@Override
	public Object buildRequestData() {
		if (m_nState == fundCompReqSend) {
			
			// States other than these three return null.
			return  SystemHUB.getTradeReq(48);
		} else if (m_nState == CustomInfoReq) {
			
			return  SystemHUB.getTradeReq(49);
		} else if (m_nState == openReq) {
			
			// m_tCustomInfo must already hold the customer-details reply, as name, idno and sex
			// are read from it.
			String openFundString = "&orgid=&custid=&acctype=";
			
			
			// With codes ["A1","B2","C3"] and position 2 selected, this appends "&tacode=C3".
			openFundString += "&tacode=" + fundCompanyCodeList.get(fundCompanySpinner.getSelectedItemPosition());

			// Name, full name and address go out as hex of their unicode bytes; post code and
			// phone are sent as typed.
			openFundString += "&name="+
				Hex.encode(ENOUtils.unistr2Bytes(m_tCustomInfo.getUniString("custname")));
			openFundString += "&fullname="+
				Hex.encode(ENOUtils.unistr2Bytes(m_tCustomInfo.getUniString("custname")));
			
			// Position 5 in the id-type spinner sends "&idtype=A".
			openFundString += "&idtype=" + "" + creditialCodes[ creditialTypeSpinner.getSelectedItemPosition()];

			openFundString += "&idno="  + m_tCustomInfo.getString("idno");

			// A ~sex value equal to 女 sends 2; any other value sends 1.
			openFundString += "&sex=" + ((m_tCustomInfo.getUniString("~sex").equals("女"))?"2":"1");

			openFundString += "&addr="+ Hex.encode(ENOUtils.unistr2Bytes( contactAddText.getText().toString()));

			openFundString += "&postid=" + postCodeText.getText();

			openFundString += "&telno="  + contactNumText.getText();

			
			return ( SystemHUB.getTradeReq(44)+ openFundString);
		}

		return null;
	}

	public void makeRequest(){
		// Only the two waiting states move here; openReq and the other states are left as they
		// are.
		if(m_nState == fundCompReq){
			m_nState = fundCompReqSend;
		}else if(m_nState == fundCompReqOk ){
			m_nState = CustomInfoReq;//取客户信息
		}

		SystemHUB.getCommServ().setCommand(this, this, this, ENOBodyCodec.ENCRYPT_BLOWFISH, true);
		// Marks a request as outstanding before the progress dialog is asked for.
		SystemHUB.RequestState = 1;
		basicHandler.sendEmptyMessage(SHOW_PROGRESS);
	}
	
	public void parseRequestData(byte[] data, boolean isError) {
		super.parseRequestData(data, isError);
		
		if (!isError) {
			
			TCRS tcrs = new TCRS(data);
			// A reply the server marks as an error shows its own message and leaves m_nState
			// unchanged.
			if(tcrs.IsError()){
				DialogParam param = new DialogParam();
				param.clear();
				param.setActivity(0);
				param.setReqCode(0);
				param.setTitleId(R.string.title_info);
				param.setMsg(tcrs.getErrMsg());
				param.setMainThread(false);
				showAlert(param);
				return;
			}
			// 基金公司列表

			if (m_nState == fundCompReqSend) {
				m_tFundComp = tcrs;
				// Caching the record set lets later openings of this form skip the company fetch.
				SystemHUB.setFundComp(m_tFundComp); 
				if(m_tFundComp.getRecords() > 0){
				while(!m_tFundComp.IsEof()){
					fundCompanyNameList.add(m_tFundComp.toString(1));
					fundCompanyCodeList.add(m_tFundComp.toString(0));
					m_tFundComp.moveNext();
				}
				// Rewound after the scan, since onCreate reads this same cached cursor on a later
				// opening.
				m_tFundComp.moveFirst();	
				}else{
					fundCompanyNameList.add("没有相关基金公司");
					fundCompanyCodeList.add("");	
				}
				m_nState = fundCompReqOk;
			} 
			else if (m_nState == CustomInfoReq) {
				
				m_tCustomInfo = tcrs;
				// With no customer record the state stays CustomInfoReq and no fill is requested.
				if(m_tCustomInfo.IsEof())return;
				
				name = m_tCustomInfo.getUniString("custname");
				sex = m_tCustomInfo.getUniString("~sex");
				creditialNum = m_tCustomInfo.getString("idno");
				contactAdd = m_tCustomInfo.getUniString("addr");
				postCode = m_tCustomInfo.getString("postid");
				m_nState = CustomInfoReqOk;
			}

			else
			{
				// Any remaining state is the open request, whose reply only confirms submission
				// and triggers no refill.
				DialogParam param = new DialogParam();
				param.clear();
				param.setActivity(0);
				param.setReqCode(0);
				param.setTitleId(R.string.title_confirm);
				param.setMsg("基金开户申请已提交，等待确认!");
				param.setMainThread(false);
				showAlert(param);
				return;
			}

			
			basicHandler.sendEmptyMessage(FILL_CONTENT);
			return;
		} else {
			
			DialogParam param = new DialogParam();
			param.clear();
			param.setActivity(0);
			param.setReqCode(0);
			param.setTitleId(R.string.title_info);
			param.setMsg(SystemHUB.getCommServ().getErrorMessage());
			param.setMainThread(false);
			showAlert(param);
			return;
		}

	}

	
}
