/*
 * Screen for placing a buy or sell stock order. The request URL's MMLB parameter picks buy or
 * sell, and the shareholder spinner is filled from the trade login result set. Once the code field
 * holds six characters a quote request is sent. parseRequestData stores the name, quantity, price
 * and market from the reply and posts FILL_CONTENT, after which fillContent loads the
 * market-specific quote methods, the quantity limit and the shareholder choice. The quantity field
 * and the seek bar mirror each other, and btn0OnClick checks the inputs and hands them to
 * TradeConfirm, closing this screen when that returns result 1.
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
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.talvirex.protocol.ENOBodyCodec;
import com.talvirex.utils.ENOUtils;
import com.talvirex.utils.TCRS;
import com.lorvoza.android.param.DialogParam;
import com.lorvoza.android.system.SystemHUB;
import com.lorvoza.android.utils.Constants;

import java.util.ArrayList;
import java.util.List;

/**
 * 交易页面
 */
public class StockTrading extends BasicActivity {

	/**
	 * Parallel lists built in the same row order from the login result set: display text for the
	 * spinner, and the market/secuid query string sent on confirm. A spinner position therefore
	 * indexes both.
	 */
	public List<String> stkHolderCodes = new ArrayList<String>();
	public List<String> stkHolderParam = new ArrayList<String>();

	public EditText stockCode;		// 股票代码
	public EditText stockName;		// 股票名称
	public EditText price;			// 价格
	public EditText number;		// 数量
	public Spinner stockHolder;	// 股东代码
	public Spinner quoteMethods;	// 询价方式
	public SeekBar numSeekBar;		// 数量滚动条

	public LinearLayout priceLine;	// 价格布局
	public TextView priceTitle;	// 商品价格字样
	public TextView numberTitle;	// 商品数量字样
	public TextView availableNum;	// 可用数量
	public int availableNumRes; 	// availableNum的字符串资源

	public int m_nType;		//1---买入； 2---卖出
	/**
	 * Set when the user types a full code, letting the quote reply overwrite strPrice even if a
	 * price came in with the intent.
	 */
	public boolean isfillPrice = false;
	public boolean seekBarTouched = false;
	
	/**
	 * Values from the last quote reply (strPrice may also come from the intent's QUOTE extra);
	 * fillContent reads them, so strNum must parse as an integer by then.
	 */
	public String strName, strNum, strMarket, strPrice;

	public static final String CODE = "c";	// 代码
	public static final String PARM = "p";
	public static final String QUOTE = "q";
	public static final String TRADE_TYPE = "t"; // 交易类型
	
	/**
	 * Codes sent as BSFLAG, index-aligned with the quote method spinner labels chosen in
	 * fillContent.
	 */
	public String[] quoteMethodVal;

	@Override
	public Object buildRequestData() {
		// Buy uses trade request 4 and sell uses request 5, each with the typed code appended as
		// stkcode.
		if (m_nType == 1) {
			return SystemHUB.getTradeReq(4) + "&stkcode=" + stockCode.getText();
		} else {
			return SystemHUB.getTradeReq(5) + "&stkcode=" + stockCode.getText();
		}
	}

	/**
	 *  设置显示内容
	 */
	@Override
	public void fillContent() {
		ArrayAdapter<CharSequence> adapter_n = null;

		// Markets 0 and 2 use the _a arrays, 1 and 3 use the _b arrays, and anything else
		// (including null) uses the default set; the label list is the same for buy and sell, and
		// only the value arrays differ.
		if (m_nType == 1) {
			if("0".equals(strMarket)||"2".equals(strMarket)) {
				adapter_n = ArrayAdapter.createFromResource(this,R.array.quake_stie_a, android.R.layout.simple_spinner_item);
				quoteMethodVal = getResources().getStringArray(R.array.quotemethodval_array_a);
			}else if("1".equals(strMarket) || "3".equals(strMarket)) {
				adapter_n = ArrayAdapter.createFromResource(this,R.array.quake_stie_b, android.R.layout.simple_spinner_item);
				quoteMethodVal = getResources().getStringArray(R.array.quotemethodval_array_b);
			}else {
				adapter_n = ArrayAdapter.createFromResource(this,R.array.quake_stie_sh, android.R.layout.simple_spinner_item);
				quoteMethodVal = getResources().getStringArray(R.array.quotemethodval_array);
			}
		} else {
			if("0".equals(strMarket)||"2".equals(strMarket)) {
				adapter_n = ArrayAdapter.createFromResource(this,R.array.quake_stie_a, android.R.layout.simple_spinner_item);
				quoteMethodVal = getResources().getStringArray(R.array.sellquotemethodval_array_a);
			}else if("1".equals(strMarket) || "3".equals(strMarket)) {
				adapter_n = ArrayAdapter.createFromResource(this,R.array.quake_stie_b, android.R.layout.simple_spinner_item);
				quoteMethodVal = getResources().getStringArray(R.array.sellquotemethodval_array_b);
			}else {
				adapter_n = ArrayAdapter.createFromResource(this,R.array.quake_stie_sh, android.R.layout.simple_spinner_item);
				quoteMethodVal = getResources().getStringArray(R.array.sellquotemethodval_array);
			}
		}

		adapter_n.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		quoteMethods.setAdapter(adapter_n);

		price.setText(strPrice);

		stockName.setText(strName);		
		setAvailableNumber(availableNum,availableNumRes,strNum);

		// The seek bar's top equals the available quantity, so dragging can never exceed it;
		// Integer.valueOf throws if the reply's num is not an integer.
		numSeekBar.setMax(Integer.valueOf(strNum));
		numSeekBar.setEnabled(true);
		
		// Preselects the shareholder account whose market matches the quoted stock.
		stockHolder.setSelection(getGddmIndex(strMarket));
		
		setFocus();
	}

	/**
	 *  获取股东代码索引
	 */
	public int getGddmIndex(String market) {
		// Walks the login rows until the market matches; the counted position equals the spinner
		// position because initVar added the rows in this order. E.g. rows with markets 1, 0, 2
		// and market "0" give 1, and no match gives 0.
		TCRS res = SystemHUB.getTradeLoginRes();
		int index = -1;
		int i = 0;
		while(index == -1 && !res.IsEof()) {
			if(res.toString("market").equals(market)) {
				index = i;
				break;
			}
			res.moveNext();
			i++;
		}
		// Rewinds the shared cursor so later walks of the login result set start at the first row.
		res.moveFirst();
		if(index == -1) {
			index = 0;
		}
		return index;
	}


	@Override
	public boolean initVar(int uid, String reqUrl) {
		// MMLB 0 or absent gives 1 (buy), and MMLB 1 gives 2 (sell).
		m_nType = (1 + ENOUtils.getURLParam(reqUrl, "MMLB", 0));
		
		// 获取股东代码
		TCRS res = SystemHUB.getTradeLoginRes();
		// Rewinds first because the shared result set's cursor may have been left on another row.
		res.moveFirst();
		while (!res.IsEof()) {
			String strMarket = res.toString("market");
			String strMarketName = res.toString("~market");
			String strGddm = res.toString("secuid");
			stkHolderCodes.add(strMarketName + strGddm);
			stkHolderParam.add("market=" + strMarket + "&secuid=" + strGddm);
			res.moveNext();
		}
		res.moveFirst();

		ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, stkHolderCodes);
		adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		stockHolder.setAdapter(adapter1);

		// 设置标题
		if (m_nType == 1) {
			priceTitle.setText(R.string.trade_buy_str1);
			numberTitle.setText(R.string.trade_buy_str2);
			availableNumRes = R.string.strCanBuy;
		} else {
			priceTitle.setText(R.string.trade_sell_str1);
			numberTitle.setText(R.string.trade_sell_str2);
			availableNumRes = R.string.strCanSell;
		}
		// Shows the template with 0 until a quote reply supplies the real count.
		setAvailableNumber(availableNum,availableNumRes,"0");		
		// 如果请求参数带有股票代码，显示代码并发起请求
		if(reqUrl != null) {
			String code = ENOUtils.getURLParam(reqUrl, "code");
			if (code != null && code.length() > 0) {
				stockCode.setText(code);
				makeRequest();
			}
		}
		return true;
	}

	public void onCommandAction(int arg0) {
		// Only a full six-character code is sent; RequestState 1 marks a request in flight before
		// this screen is handed to the communication service with Blowfish encryption.
		if (stockCode.getText().length() == 6) {
			SystemHUB.RequestState = 1; // 标志此处在执行请求
			SystemHUB.getCommServ().setCommand(this,this,this, ENOBodyCodec.ENCRYPT_BLOWFISH, true);
		}
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.stock_trading);

		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// A price handed over in the EXTRAS bundle under QUOTE is kept; parseRequestData replaces
		// it only when it is null or the user typed the code.
		if(bundle != null){
			Bundle param = bundle.getBundle(Constants.EXTRAS);
			if (param != null) {
				strPrice = param.getString(QUOTE);
			}
		}

		m_isEncryptData = true;

		priceTitle = (TextView) super.findViewById(R.id.price_title);
		numberTitle = (TextView) super.findViewById(R.id.number_title);
		stockCode   = (EditText) findViewById(R.id.stock_code_edit);
		stockName   = (EditText) findViewById(R.id.stock_name_edit);
		price	    = (EditText) findViewById(R.id.stock_price_edit);
		number	    = (EditText) findViewById(R.id.stock_number_edit);
		stockHolder = (Spinner)  findViewById(R.id.stockholder);
		quoteMethods = (Spinner) findViewById(R.id.quote_methods);
		availableNum = (TextView) findViewById(R.id.available_number);
		numSeekBar = (SeekBar) findViewById(R.id.stock_number_bar);
		numSeekBar.setEnabled(false);
		
		priceLine = (LinearLayout) super.findViewById(R.id.price_line_ll);

		price.setTag(strPrice);

		// initVar must run after the views are found, since it fills the spinner, the titles and
		// the code field.
		initVar(nUID, m_strReqUrl);
		
		needRefreshOnStartFlg = false;

		// 股票代码输入满6位时请求行情
		stockCode.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,	int after) {
			}

			// Fires on every edit, so each change that leaves exactly six characters requests a
			// new quote.
			public void onTextChanged(CharSequence s, int start, int before, int count){
				if (stockCode.getText().length() == 6) {
					isfillPrice = true;
					makeRequest();
				}
			}
		});
		
		stockCode.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                // The quote method spinner is usable only while the code is complete.
                if(((TextView)v).getText().length() < 6) {
                    quoteMethods.setEnabled(false);
                }
                else if(((TextView)v).getText().length() == 6) {
                    quoteMethods.setEnabled(true);
                    return;
                }
            }
        });
		

		number.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,	int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count){
				if(number.getText().length() > 0) {
					// Digits beyond the int range count as Integer.MAX_VALUE; setProgress clamps
					// the value to [0, max].
					int n = (int) Math.min(Double.valueOf(number.getText().toString()), Integer.MAX_VALUE);
						numSeekBar.setProgress(n);
					}
				}
		});
		
		numSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only user drags write back to the quantity field. setProgress from the field's
				// watcher arrives with fromUser false, which keeps the two listeners from feeding
				// each other endlessly.
				if(fromUser) {					
					number.setText(String.valueOf(progress));
				}
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		
		quoteMethods.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Position 0 needs a typed price and shows the price row; other methods hide it,
				// and btn0OnClick then sends no PRICE.
				if (position > 0) {
					priceLine.setVisibility(View.GONE);
				} else {
					priceLine.setVisibility(View.VISIBLE);
				}
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		setFocus();
	}

	public void redirect(int requestCode, int resultCode, Intent data) {
		// TradeConfirm returning 1 ends this screen as well.
		if (resultCode == 1) {
			finish();
		}
	}

	@Override
	public void btn0OnClick() {
		// An incomplete code, no quote reply yet (quoteMethodVal null), an empty or rejected
		// price, or an empty or rejected quantity each show the input error instead of continuing.
		// The price is checked even when the price row is hidden.
		if (stockCode.getText().length() != 6
			|| quoteMethodVal == null
			|| price.getText().length() == 0 
			|| !SystemHUB.CheckPrice(price.getText().toString()) 
			|| number.getText().length() == 0
			|| !SystemHUB.checkOrderNumber(number.getText().toString())) {
			showMessage(R.string.inputerror_str);
		} else {
			Intent intent = new Intent();
			intent.putExtra(TradeConfirm.CODE, stockCode.getText().toString());
			intent.putExtra(TradeConfirm.NAME, stockName.getText().toString());
			intent.putExtra(TradeConfirm.TYPE, m_nType);
			if (priceLine.getVisibility() == View.VISIBLE) {
				intent.putExtra(TradeConfirm.PRICE, price.getText().toString());
			}
			intent.putExtra(TradeConfirm.NUM, number.getText().toString());
			// ArrayAdapter's item id is its position, so this picks the stkHolderParam entry
			// matching the selected spinner row.
			intent.putExtra(TradeConfirm.HOLDER, stkHolderParam.get((int) stockHolder.getSelectedItemId()));
			// Relies on quoteMethodVal having the same order as the spinner labels.
			intent.putExtra(TradeConfirm.BSFLAG, quoteMethodVal[quoteMethods.getSelectedItemPosition()]);
			intent.putExtra(TradeConfirm.QUREYMETHOD, quoteMethods.getSelectedItem().toString());
			intent.setClass(this, TradeConfirm.class);
			startActivityForResult(intent, REDIRECT);
		}
	}

	public void parseRequestData(byte[] data, boolean isError) {
		super.parseRequestData(data,isError);
		// Error paths show an alert and return without FILL_CONTENT, so the form keeps its
		// previous contents.
		if (!isError) {
			TCRS res = new TCRS(data);
			if (res.IsError()) {
				DialogParam param = new DialogParam();
				param.clear();
				param.setActivity(0);
				param.setReqCode(0);
				param.setTitleId(R.string.systemtip1_str);
				param.setMsg(res.getErrMsg());
				param.setMainThread(false);
				showAlert(param);
				return;
			} else {
				// An empty reply shows a message but still falls through to FILL_CONTENT, which
				// refills the form from the fields left by the previous reply.
				if(res.IsEof()) {
					DialogParam param = new DialogParam();
					param.clear();
					param.setActivity(0);
					param.setReqCode(0);
					param.setTitleId(R.string.systemtip1_str);
					param.setMsg("无此股票数据");
					param.setMainThread(false);
					showMessage(param);
				}else {
					strName = res.toString("stkname");
					strNum = res.toString("num");
					// The price is taken only if the user typed the code or no price was passed
					// in. The if governs only the price line, so strMarket is assigned on every
					// non-empty reply.
					if (isfillPrice || strPrice == null)
						strPrice = res.toString("price");
						strMarket = res.toString("market");
				}
			}
		} else {
			DialogParam param = new DialogParam();
			param.clear();
			param.setActivity(0);
			param.setReqCode(0);
			param.setTitleId(R.string.systemtip1_str);
			param.setMsg(SystemHUB.getCommServ().getErrorMessage());
			param.setMainThread(false);
			showAlert(param);
			return;
		}
		basicHandler.sendEmptyMessage(FILL_CONTENT);
	}

	public void setAvailableNumber(TextView label,int res,String num) {
		String temp = getString(res);
		// Every '?' in the string resource becomes num; e.g. a template "X?Y" with num 300 reads
		// "X300Y".
		temp = temp.replace("?", num);
		label.setText(temp);
	}
	
	public void setFocus(){
		// Focus goes to the first unfinished field in order: code, then price, then quantity. If
		// all three are filled, focus is left where it is.
		if(stockCode.getText().length() != 6) {
			stockCode.requestFocus();
		}else if (price.getText().length() == 0) {
			price.requestFocus();
		}else if(number.getText().length() == 0){
			number.requestFocus();
		}
		
	}
}
