/*
 * Fund lookup screen whose layout depends on tc_sfuncno, read from the "r" extra: 24 shows a name
 * search form, and any other value shows a list with a progress bar. In list mode,
 * parseRequestData turns each result row into a map with column 1 as "text" and column 0 as
 * "value", appends it to contentList, and posts FILL_CONTENT so fillContent binds the adapter and
 * hides the bar. Both a search and a list tap open the of_jjxx window with a fixed query string
 * whose blank fields are filled in.
 */
package com.lorvoza.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;

import com.talvirex.ENOCoder.Hex;
import com.talvirex.utils.ENOUtils;
import com.talvirex.utils.TCRS;
import com.lorvoza.android.config.SysConfig;
import com.lorvoza.android.param.DialogParam;
import com.lorvoza.android.system.SystemHUB;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>标题: 基金查询</p>
 */
public class FundQuery extends BasicActivity{
	
	public ProgressBar progressBar;
	public ListView list;
	
	public EditText queryContent;
	
	// 前置功能号
	public int tc_sfuncno;
	
	/**
	 * parseRequestData appends rows here, fillContent displays them, and onListItemClick reads the
	 * tapped entry by index.
	 */
	public List<Map<String, Object>> contentList = new ArrayList<Map<String,Object>>();
	
	@Override
	public void btn0OnClick() {
		// 开放式基金搜索
		if (tc_sfuncno == 24) {
			// The typed name is turned into bytes by unistr2Bytes and hex-encoded before it goes
			// into ofname; tacode, style, status and ofcode stay blank.
			String url = "tc_mfuncno=100&tc_sfuncno=26&tacode=&style=&status=&ofname=&ofcode=";
			url = ENOUtils.replaceParam(url, "ofname", Hex.encode(ENOUtils.unistr2Bytes(queryContent.getText().toString())));
			SystemHUB.switchToWnd("of_jjxx", -1, "基金查询",url, this);
		}
	}
	
	@Override
	public void fillContent() {
		if (list == null) // the search form, refreshed
			return;
		// Only the "text" entry is shown, bound to R.id.text; "value" stays out of view for
		// onListItemClick to use.
		SimpleAdapter adapter = new SimpleAdapter(this, contentList,
				R.layout.simple_list_item,
				new String[] {"text"},
				new int[] {R.id.text});
		list.setAdapter(adapter);
		progressBar.setVisibility(View.GONE);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		Intent intent = getIntent();
		String reqParam = intent.getStringExtra("r");
		// Defaults to -1 when the parameter is absent, which selects list mode.
		tc_sfuncno = ENOUtils.getURLParam(reqParam, "tc_sfuncno", -1);
		
		if(tc_sfuncno == 24){
			super.onCreate(savedInstanceState, R.layout.openend_fund_name_query);
			queryContent = (EditText)findViewById(R.id.wtnrin);
			needRefreshOnStartFlg = false;
		} else{
			list = new ListView(this);
			list.setLayoutAnimation(SysConfig.getLayoutAnimation());
			
			super.onCreate(savedInstanceState, list);
			
			progressBar	= new ProgressBar(this);
			// The progress bar is added over the list and stays visible until fillContent hides
			// it.
			addContentView(progressBar, new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
			
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The row id is passed as the position; SimpleAdapter reports each row's
					// position as its id, so the two match.
					onListItemClick((int) id);
				}
			});
		}
	}
	
	/*
	 * 设置 List 项目被点击时的动作
	 */
	public void onListItemClick(int position) {
		String url = "tc_mfuncno=100&tc_sfuncno=26&tacode=&style=&status=&ofname=&ofcode=";
		
		String temp = (String) contentList.get(position).get("value");
		// Codes 21, 22 and 23 put the row's value into tacode, style or status. For example, code
		// 22 with value "X" gives "...&style=X&status=...". Any other code opens the query with
		// every filter blank.
		switch (tc_sfuncno) {
		case 21:
			url = ENOUtils.replaceParam(url, "tacode", temp);
			break;
		case 22:
			url = ENOUtils.replaceParam(url, "style", temp);
			break;
		case 23:
			url = ENOUtils.replaceParam(url, "status", temp);
			break;
		default:
			break;
		}
		// 开放式基金信息查询
		SystemHUB.switchToWnd("of_jjxx", -1, "基金查询",url, this);
	}
	
	@Override
	public void parseRequestData(byte[] data, boolean isError) {
		
		super.parseRequestData(data, isError);
		
		if (isError) {
			DialogParam param = new DialogParam();
			param.clear();
			param.setActivity(0);
			param.setReqCode(0);
			param.setTitleId(R.string.ERROR_MESSAGE);
			param.setMsg(SystemHUB.getCommServ().getErrorMessage());
			param.setMainThread(false);
			showAlert(param);
			return;
		}
		TCRS tcrs = new TCRS(data);
		if (tcrs.IsError()) {
			DialogParam param = new DialogParam();
			param.clear();
			param.setActivity(0);
			param.setReqCode(0);
			param.setTitleId(R.string.ERROR_MESSAGE);
			param.setMsg(tcrs.getErrMsg());
			param.setMainThread(false);
			showAlert(param);
			return;
		}
		Map<String, Object> map = null;
		// Reads from the current row to the end. An empty result still posts FILL_CONTENT and
		// shows an empty list.
		while (!tcrs.IsEof()) {
			map = new HashMap<String, Object>();
			map.put("text", tcrs.toString(1));
			map.put("value", tcrs.toString(0));
			contentList.add(map);
			tcrs.moveNext();
		}
		
		basicHandler.sendEmptyMessage(FILL_CONTENT);
	}
	
}
