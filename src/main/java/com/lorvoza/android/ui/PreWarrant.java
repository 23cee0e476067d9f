/*
 * Form for entering a warrant exercise order. Typing a six-character code sends a lookup, and the
 * reply fills the name, exercise price, available funds and available quantity, then selects and
 * locks the shareholder account whose market matches. The account spinner is built from the shared
 * trade-login record set in SystemHUB, which every reader rewinds after use. Button 0 checks the
 * inputs, adds the fund id found for the chosen account, and opens a confirmation screen; a result
 * code of 1 from it closes this form.
 */
package com.lorvoza.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.talvirex.utils.TCRS;
import com.lorvoza.android.param.DialogParam;
import com.lorvoza.android.system.SystemHUB;
import com.lorvoza.android.utils.Constants;

import java.util.ArrayList;
import java.util.List;

public class PreWarrant extends BasicActivity{
	
	public Spinner stockHolder;
	public TextView preWarrantCodeText;
	public TextView stockNameText;
	public TextView priceText;
	public TextView avialableFundsText;
	public TextView avialableNumText;
	public TextView preWarrantNumText;
	
	public String market;
	public String stkName;
	public String balance;
	public String price;
	public String avialableNum;
	
	/**
	 * Parallel lists: a label of market name plus secuid for the spinner, and the matching
	 * "market=...&secuid=..." query text for the order.
	 */
	public List<String> stkHolderCodes = new ArrayList<String>();
	public List<String> stkHolderParam = new ArrayList<String>();
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState,R.layout.prewarrant);
		
		m_isEncryptData = true;
		m_isFirstShow = false;
		needRefreshOnStartFlg = false;

    	stockHolder = (Spinner) findViewById(R.id.PreWarrant_Spinner);
	  	
	  	preWarrantCodeText = (TextView)findViewById(R.id.PreWarrant_EditText0);
	  	
	  	stockNameText = (TextView)findViewById(R.id.PreWarrant_EditText1);
	  	
	  	priceText = (TextView)findViewById(R.id.PreWarrant_EditText2);
	  	
	  	avialableFundsText = (TextView)findViewById(R.id.PreWarrant_EditText3);
		
	  	avialableNumText = (TextView)findViewById(R.id.PreWarrant_EditText4);
		
	  	preWarrantNumText = (TextView)findViewById(R.id.PreWarrant_EditText5);
	  	
	  	preWarrantCodeText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				//输入满6位权证代码后查询
				if(s.length() == 6){
					// The last warrant's name and price go until this code's reply fills them in.
					stockNameText.setText("");
					priceText.setText("");
					// A lookup is sent each time the text reaches exactly six characters.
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
	// 账户
		TCRS tcrs = SystemHUB.getTradeLoginRes();
	
		// The login record set is shared with btn0OnClick and getGddmIndex, so it is rewound
		// before the scan and again after.
		tcrs.moveFirst();
		while (!tcrs.IsEof()) {
			String market = tcrs.toString("market");
			String marketName = tcrs.toString("~market");
			String gddm = tcrs.toString("secuid");
			marketName +=gddm;
			stkHolderCodes.add(marketName );
			
			stkHolderParam.add("market="+market+"&secuid=" +gddm);
			tcrs.moveNext();
			
		}
		tcrs.moveFirst();

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,stkHolderCodes);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		stockHolder.setAdapter(adapter);
	}
	
	
	@Override
	public void btn0OnClick(){
		// The price is filled only by a lookup reply, so this also rejects orders whose code was
		// never looked up.
		if(preWarrantCodeText.getText().length() != 6 || priceText.getText().length() == 0 || preWarrantNumText.getText().length() == 0){
			this.showMessage("委托数据错误！");
			return;
		}
		
		// For an ArrayAdapter the item id equals the position, so this indexes stkHolderParam.
		String holderParam = "&"+stkHolderParam.get((int)stockHolder.getSelectedItemId());
		TCRS all = SystemHUB.getTradeLoginRes();
		
		String fundParam = "";
		// holderParam ends in "&secuid=<id>", so the first row whose secuid matches the end
		// supplies fundid; with no match fundParam stays empty.
		while(!all.IsEof()){
			if( holderParam.endsWith(all.toString("secuid"))){
				fundParam = "&fundid="+all.toString("fundid");
				break;
			}
			all.moveNext();
		}
		all.moveFirst();
		
		// For example "&market=1&secuid=A123&fundid=9&stkcode=580001&price=1.00&qty=100".
		String param = holderParam + fundParam + "&stkcode=" + preWarrantCodeText.getText()+
    	"&price=" +priceText.getText() +
    	"&qty=" +  preWarrantNumText.getText();
	
		Intent intent =SystemHUB.genIntent("prewarrantconfirm", -1, stockNameText.getText().toString() + "行权确认", param, this);
		intent.putExtra(Constants.EXTRAS, stockNameText.getText().toString());
		startActivityForResult(intent, REDIRECT);
	}
	
	
	@Override
	public void btn1OnClick(){
    }

	
	@Override
	public void redirect(int reqCode, int resultCode, Intent data) {
		// Result code 1 from the confirmation screen ends this form; any other code keeps it open.
		if (resultCode == 1){
			finish();
		}
	}

	@Override
	public Object buildRequestData() {
		
		// The lookup joins the shared trade info with the typed code and qryflag=1.
		return "tc_mfuncno=100&tc_sfuncno=28&"+ SystemHUB.m_tradeInfo + "&qryflag=1"+
		"&stkcode=" +preWarrantCodeText.getText();
	}
	
	public void fillContent(){
		stockNameText.setText(stkName);
		priceText.setText(price);
		avialableFundsText.setText(balance);
		avialableNumText.setText(avialableNum);
		
		// The account is chosen from the reply's market and then locked, so the order uses the
		// account that fits the warrant.
		stockHolder.setSelection(getGddmIndex(market));
		stockHolder.setEnabled(false);
	}
	
	public void parseRequestData(byte[] data,boolean isError){
		
	
		super.parseRequestData(data, isError);

		if(isError){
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
		
		//QA:用tcrs稍加处理吧
		TCRS m_rs = new TCRS(data);
		if(m_rs.IsError()){
			DialogParam param = new DialogParam();
			param.clear();
			param.setActivity(0);
			param.setReqCode(0);
			param.setTitleId(R.string.title_info);
			param.setMsg(m_rs.getErrMsg());
			param.setMainThread(false);
			showAlert(param);
			return;
		}
		// Only the first record is read; an empty reply shows a no-data alert instead.
		if (!m_rs.IsEof()){
			
			 stkName = m_rs.toString("stkname");
			
			 balance = m_rs.toString("fundavl");
			 
			 avialableNum = m_rs.toString("stkavl");
			
			 price = m_rs.toString("exerprice");
			
			 market = m_rs.toString("market");
		
			//通知主线程填充内容
			basicHandler.sendEmptyMessage(FILL_CONTENT);
			
		}else{
			DialogParam param = new DialogParam();
			param.clear();
			param.setActivity(0);
			param.setReqCode(0);
			param.setTitleId(R.string.title_info);
			param.setMsg("无此权证数据");
			param.setMainThread(false);
			showAlert(param);
			return;
		}
	}
	
	/**
	 * Returns the position of the first login row whose market equals s; it matches the spinner
	 * because both walk the same record set in order. With markets ["1","2"] and s "2" the result
	 * is 1. With no match, every field is cleared, a message is shown, and 0 is returned.
	 */
	public int getGddmIndex(String s){
		
		int re= -1, k = 0;
		TCRS ddtcrs = SystemHUB.getTradeLoginRes();
		while (re == -1 && !ddtcrs.IsEof()) {
	
			String sMarket = ddtcrs.toString("market");
			if (sMarket.equals(s)) {
				
				re = k;
				break;
			}
			k++;
			ddtcrs.moveNext();
		}
		ddtcrs.moveFirst();
		
		if (re == -1) {
			showMessage("请输入正确权证代码。");
			this.preWarrantCodeText.setText("");
			
			this.stockNameText.setText("");
			
			this.priceText.setText("");
			
			this.avialableFundsText.setText("");
			
			this.avialableNumText.setText("");
			
			this.preWarrantNumText.setText("");
			re = 0;
		}
		return re;
		
	}

}
