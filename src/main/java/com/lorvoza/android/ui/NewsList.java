/*
 * Shows a list of news titles fetched with the request URL in m_strReqUrl, which buildRequestData
 * returns unchanged. Each reply is parsed as a TCRS record set into contentList, one map per row
 * holding the title to show and a ready Intent for NewsView. Parsing ends by sending FILL_CONTENT
 * to basicHandler rather than touching views, and fillContent binds the adapter and hides the
 * spinner. Tapping a row starts the Intent stored with that row.
 */
package com.lorvoza.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;

import com.talvirex.kjava.net.NetNotifier;
import com.talvirex.protocol.ENOBodyBuilder;
import com.talvirex.protocol.ENOBodyParser;
import com.talvirex.utils.ENOUtils;
import com.talvirex.utils.TCRS;
import com.lorvoza.android.config.SysConfig;
import com.lorvoza.android.param.DialogParam;
import com.lorvoza.android.system.SystemHUB;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NewsList extends BasicActivity implements ENOBodyBuilder,ENOBodyParser,NetNotifier{
	
	public ListView list;
	/**
	 * Each entry is a Map with "title" (the text shown) and "intent" (started on tap); the whole
	 * list is rebuilt on every reply.
	 */
	public List contentList = new ArrayList();
	public ProgressBar progressBar;

	public TCRS m_rs;//tc记录
	public DialogParam param;
	
	public void onCreate(Bundle savedInstanceState) {
		list = new ListView(this);
		list.setLayoutAnimation(SysConfig.getLayoutAnimation());

		super.onCreate(savedInstanceState,list);
		
		progressBar = new ProgressBar(this );
		// The spinner sits over the list until fillContent sets it to GONE.
		this.addContentView(progressBar , new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
		list.setOnItemClickListener(new OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				// Rows are the maps from contentList, so the "intent" key put there during parsing
				// is read back here.
				Intent intent = (Intent)((Map)list.getItemAtPosition(position)).get("intent");
				startActivity(intent);
			}
		});
	}
	
	/**
	 * 填充内容
	 */
	public void fillContent(){
		// Only the "title" key is bound to NewsListItem_title; the "intent" entry rides along in
		// the same map for the click handler.
		SimpleAdapter adapter = new SimpleAdapter(this,contentList,R.layout.newslist_item,new String[]{"title"},new int[]{R.id.NewsListItem_title});
		list.setAdapter(adapter);
		progressBar.setVisibility(View.GONE);
	}
	
	/**
	 * 解析tcrs
	 */
	public void info_parseRequestData(byte[] data,boolean isError){
		// Cleared before the error checks, so a failed reply leaves no rows from an earlier reply
		// in contentList.
		contentList.clear();

		
		if(isError){
			param = new DialogParam();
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
		try {
			// A malformed reply makes the TCRS constructor throw, and its message is shown instead
			// of a list.
			m_rs = new TCRS(data);
			
		} catch (Exception e) {
			param = new DialogParam();
			param.clear();
			param.setActivity(0);
			param.setReqCode(0);
			param.setTitleId(R.string.title_info);
			param.setMsg("Parser exception: " + e.getMessage());
			param.setMainThread(false);
			showAlert(param);
			return ;
		}
		
		// Column 0 of each record is the news id (read as int) and column 1 the title.
		while(true){
			if(m_rs.IsEof())break;
			Map m = new HashMap();
			m.put("title", m_rs.getUniString(1));
			Intent intent = new Intent();
			// The detail request reuses tc_mfuncno from the list URL but takes tc_sfuncno from its
			// cont_sfunc parameter: with tc_mfuncno=5 and cont_sfunc=7 in m_strReqUrl and a row id
			// of 12, "r" becomes "tc_mfuncno=5&tc_sfuncno=7&newsid=12".
			intent.putExtra("r", "tc_mfuncno=" + ENOUtils.getURLParam(m_strReqUrl, "tc_mfuncno") + "&tc_sfuncno=" + ENOUtils.getURLParam(m_strReqUrl, "cont_sfunc") + "&newsid=" + m_rs.getInt(0));
			
			intent.putExtra("w",m_rs.getUniString(1));//资讯标题放到w参数里
			
			intent.setClass(this, NewsView.class);
			
			m.put("intent", intent);
			contentList.add(m);
			
			// Without advancing the cursor, IsEof never turns true and the loop never ends.
			m_rs.moveNext();
		}
		
		//通知主线程填充内容
		basicHandler.sendEmptyMessage(FILL_CONTENT);

		
		
	}
    
	public void parseRequestData(byte[] data,boolean isError){
		// The base class handles the reply first; this class then builds its own rows.
		super.parseRequestData(data, isError);

		info_parseRequestData(data,isError);
	
	}
	
	/**
	 * 提供URL
	 */
	public Object buildRequestData() {
		return m_strReqUrl;
	}

	/**
	 * 回调函数，一般不用管
	 */
	public void onNotify(String url) {
	}

	
}
