/*
 * Tabbed screen that requests credit asset data and shows the first reply row across three tabs.
 * onCreate takes the request URL and title from the intent and calls makeRequest, which registers
 * this activity as builder, parser and notifier. parseRequestData stores the raw reply and posts
 * FILL_CONTENT; the handler then runs fillContent on the main thread. fillContent chooses the
 * visible columns, fills bannerFields, fieldids and recList, and only then adds the tabs. Each tab
 * view comes from createTabContent and setTabView, which read those shared arrays.
 */
package com.lorvoza.android.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.talvirex.kjava.net.NetNotifier;
import com.talvirex.protocol.ENOBodyBuilder;
import com.talvirex.protocol.ENOBodyCodec;
import com.talvirex.protocol.ENOBodyParser;
import com.talvirex.utils.ENOUtils;
import com.talvirex.utils.TCRS;
import com.lorvoza.android.R;
import com.lorvoza.android.system.SystemHUB;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CreditAssetQuery extends TabActivity implements TabHost.TabContentFactory,ENOBodyBuilder,ENOBodyParser,NetNotifier {

	/**
	 * Request URL from the r intent extra; makeRequest does nothing while it is null or empty.
	 */
	public String m_strReqUrl = null;
	/**
	 * The reply bytes and the error flag are kept by parseRequestData until fillContent reads
	 * them.
	 */
	public byte []resData;
	public boolean isResError;
	public String errorMsg;
	public static final int ERROR = 0;
	
	/**
	 * Holds one map per reply row, from field id to a map of value and color. bannerFields and
	 * fieldids list the descriptions and names of the visible columns in the same order, and
	 * setTabView indexes both by field number.
	 */
	public List<Map<String,Object>> recList = new ArrayList<Map<String,Object>>();
	public TextView titleText;
	public String[] bannerFields;
	public String[] fieldids;
		
	public TabHost tabHost;
	public final int FILL_CONTENT = 0;
	  /**
	   * 构造函数
	   */
	  public CreditAssetQuery() {
	    super();
	  }
	  /**
	   * 收到填充消息时，用返回数据填充界面
	   */
	  public Handler basicHandler = new Handler() {
	    // The handler is created with the activity, so it runs on the main thread and fillContent
	    // touches views there.
	    public void handleMessage(Message msg) {
	      msg.getData();
	      switch(msg.what) {
	        case FILL_CONTENT:
	            fillContent();
	            break;
	          default:
	            break;
	      }
	      super.handleMessage(msg);
	    }
	  };
	
	@Override
	public Object buildRequestData() {
		TCRS tcrs = SystemHUB.getTradeLoginRes();
		// The cursor is rewound only when it sits at end of data, so that fundid is read from a
		// valid record.
		if (tcrs.IsEof())
			tcrs.moveFirst();
				
		StringBuilder ret = new StringBuilder(String.valueOf(m_strReqUrl));			
		ret.append("&").append(SystemHUB.m_tradeInfo);
		ret.append("&fundid=").append(tcrs.toString("fundid"));
		
		return ret.toString();
	}

	@Override
	public View createTabContent(String tag) {
		// The three tags that fillContent adds map to tab types 0 to 2; any other tag gives null.
		if ("tab0".equals(tag)) {
			return setTabView(0);
		}
		if ("tab1".equals(tag)) {
			return setTabView(1);
		}
		if ("tab2".equals(tag)) {
			return setTabView(2);
		}
		return null;
	}
	
	public TextView setTabView(int tabType) {
		
		TextView textView = new TextView(this);
		// Only the first record is shown; fillContent adds the tabs only when recList holds one.
		HashMap<String,Object> record = (HashMap<String,Object>)recList.get(0);
		String str = "";
		switch (tabType) {
		case 0:{
			// Tab 0 shows only field 0.
			for (int i = 0; i < 1; i ++) {
				HashMap<String,Object> rec = (HashMap<String,Object>)record.get(fieldids[i]);
				str += bannerFields[i];
				str += ": ";
				str += rec.get("value");
				str += "\n";
			}
		} break;
		case 1: {
			// Tab 1 shows fields 1 to 4, so at least five visible columns are expected.
			for (int i = 1; i < 5; i ++) {
				HashMap<String,Object> rec = (HashMap<String,Object>)record.get(fieldids[i]);
				str += bannerFields[i];
				str += ": ";
				str += rec.get("value");
				str += "\n";
			}
		} break;
		case 2: {
			// Tab 2 shows every field from 5 on; with 8 visible columns, that is fields 5, 6 and
			// 7.
			for (int i = 5; i < bannerFields.length; i ++) {
				HashMap<String,Object> rec = (HashMap<String,Object>)record.get(fieldids[i]);
				str += bannerFields[i];
				str += ": ";
				str += rec.get("value");
				str += "\n";
			}
		} break;
		default:
			break;
		}
		textView.setTextColor(Color.WHITE);
		textView.setTextSize(20);
		textView.setText(str);
		return textView;
	}
	
	public void fillContent() {
		// Each error opens the ERROR dialog, whose OK button finishes the activity; no tabs are
		// added.
		if (isResError) {
			// 网络错误时不填充
			errorMsg = SystemHUB.getCommServ().getErrorMessage();
			showDialog(ERROR);
			return ;
		}

		TCRS tcrs = new TCRS(resData);
		
		if (tcrs.IsError()) {
			errorMsg = tcrs.getErrMsg();
			showDialog(ERROR);
			return;
		}
		
		tabHost = getTabHost(); 

		String signField = ENOUtils.getURLParam(m_strReqUrl, "sign");
		String unlistField = ENOUtils.getURLParam(m_strReqUrl, "unlist");
		String positionField =  ENOUtils.getURLParam(m_strReqUrl, "position");
		
        if (positionField == null || "".equals(positionField)) {
        	positionField = "poststr";
        }
		
		int cols = tcrs.getFields();
		int i,k;
		String []maping = new String[tcrs.getRecords()];
		int j, count = 0;
		int signPos = -1;
		int subSignPos = -1;
		boolean []unListed = new boolean[cols]; 
		// First pass: it finds the sign column, hides the position column and any column named as
		// |name| inside unlist, and counts the visible columns in j. For columns a, poststr, b and
		// c with unlist |b|, only a and c stay visible, so j ends at 2.
		for (i = 0, j = 0; i < cols; i ++) {
			String fieldName = tcrs.getFieldName(i);
			if (signPos == -1) {
				if (signField != null && signField.equals(fieldName)) {
					signPos = i;
				}	
			}
			// Only the first column named like the position field is hidden this way; continue
			// skips the unlist test, so that column is never counted.
			if (subSignPos == -1 && positionField != null && positionField.equals(fieldName)) {
				subSignPos = i;
				unListed[i] = true;
				continue;
			} 
			// The bars around the name stop partial matches: unlist |ab| does not hide column a.
			if (unlistField != null && unlistField.indexOf("|" + fieldName + "|") != -1) { 
				unListed[i] = true;
			} else {
				unListed[i] = false;
				j ++;
			}			
		}
		bannerFields = new String[j];
		fieldids = new String[j];
		
		// Second pass: copies the descriptions and names of the visible columns, so index j in
		// both arrays refers to the same column.
		for(j = 0, i = 0; i < cols; i ++) {
			if(unListed[i]) {
				continue;
			}
			bannerFields[j] = tcrs.getFieldDesc(i);
			fieldids[j] = tcrs.getFieldName(i);
			
			j ++;
		}
		
		int pos = 0;
		// Rows are white when no sign column is given.
		int color = Color.WHITE;
		String posstr = "";
		String signstr = "10";
		while(!tcrs.IsEof()) {
			
			// With a sign column, ENOUtils.getSign of its text picks red for 1, white for 0 and a
			// fixed ARGB color for anything else; that color is stored with every field of the
			// row.
			if(signPos > -1) {
				signstr = tcrs.toString(signPos);
				
				int nvs = ENOUtils.getSign(signstr);
				switch(nvs) {
					case 1:
						color = Color.RED;
						break;
					case 0:
						color = Color.WHITE;
						break;
					default:
						color = 0xFF1E90FF;
						break;
				}
			}
			
			int recCount;
			Map<String,Object> rec = null;
			// 第一个显示字段
			for(recCount = 0; recCount < cols; recCount ++) {
				if(unListed[recCount]) {
					continue;
				}
				String data = tcrs.toString(recCount);
				// Empty or null values are shown as -, as they are for the later columns.
				if(data == null || data.equals("")) {
					data = "-";
				}
				// 生成一条行记录
				rec = new HashMap<String,Object>();
				// 设置一字段为了选中的时候使用
				Map<String,Object> fieldInfo = new HashMap<String,Object>();
				fieldInfo.put("value", data);
				fieldInfo.put("color", color);				
				rec.put(fieldids[0], fieldInfo);
				break;
			}
						
			maping[pos] = tcrs.toString("stkname");
			int fieldNo = 1;
			// The remaining visible columns after the first are stored under fieldids[1],
			// fieldids[2] and so on, in column order.
			for (k = recCount + 1; k < cols; k ++) {
				posstr = tcrs.toString(k);
				if(posstr == null || posstr.equals("")) {
		        	posstr = "-";
		        }
				// 设置表行显示字段
				if (!unListed[k]) {
					Map<String,Object> fieldInfo = new HashMap<String,Object>();
					fieldInfo.put("value", posstr);
					fieldInfo.put("color", color);				
					rec.put(fieldids[fieldNo++], fieldInfo);
				}			
			}	       

			recList.add(rec);		
			tcrs.moveNext();
			pos ++;
		}
		
		// A reply without records has nothing for the tabs to show.
		if (recList.isEmpty()) {
			return;
		}
		// Tabs are added only after bannerFields, fieldids and recList are complete, because
		// setContent(this) makes createTabContent build each view from them.
		tabHost.addTab(tabHost.newTabSpec("tab0")
				.setIndicator("净资产")
				.setContent(this));
		
		tabHost.addTab(tabHost.newTabSpec("tab1")
				.setIndicator("信用资产")
				.setContent(this));
		
		tabHost.addTab(tabHost.newTabSpec("tab2")
				.setIndicator("信用信息")
				.setContent(this));
		
	}
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// 获取当前的Intent 以及服务请求数据
		Intent in = getIntent();
	    // The r extra carries the request URL and the w extra carries the window title.
	    m_strReqUrl = in.getStringExtra("r");
	   
	    setTitle(in.getStringExtra("w"));
	    
		// 查询服务器
		makeRequest();	    	    
	}

	  public void makeRequest() {
	    if ((m_strReqUrl == null) || (m_strReqUrl.equals("")))
	      return;
	    // This activity is passed as request builder, reply parser and notifier, so the reply
	    // returns through parseRequestData.
	    SystemHUB.getCommServ().setCommand(this,
	        this, this, ENOBodyCodec.ENCRYPT_BLOWFISH, true);
	    SystemHUB.RequestState = 1;
	    SystemHUB.TempWidth = 0;
	  }
	@Override
	public void onNotify(String strNotify) {
		
	}

	@Override
	public void parseRequestData(byte[] reqData, boolean isRequestErr) {
		// Stores the reply and has fillContent parse it on the UI thread.
		this.resData = reqData;
		this.isResError = isRequestErr;
		basicHandler.sendEmptyMessage(FILL_CONTENT);
	}

	  @Override
	  public Dialog onCreateDialog(int id) {
		  
		  switch (id) {
		  // errorMsg must be set before showDialog(ERROR) is called; pressing OK closes the
		  // activity.
		  case ERROR: {
			  return new AlertDialog.Builder(this)
			  .setTitle("提示")
			  .setMessage(errorMsg)
			  .setPositiveButton(R.string.alert_btn_ok, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			}).create();
		  }
		  default:
			  break;
		  }
		  
		  return super.onCreateDialog(id);
	  }
}
