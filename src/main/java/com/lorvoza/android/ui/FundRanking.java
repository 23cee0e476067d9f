/*
 * Shows a paged list of funds, either ranked (排行) or rated (评级), for one fund style, driven by a
 * small request state machine in m_nState. onCreate takes the frame type from the intent and
 * starts at styleReq, or goes straight to HQReq when SystemHUB already holds a style record set;
 * onStart then applies the style and order from shared preferences through setHQPXType.
 * buildRequestData turns the current state into a query string, and parseRequestData stores the
 * reply and posts FILL_CONTENT. fillContent then either chains the list request after a style
 * reply or renders the rows. Scrolling to either end of the list moves curPage and requests again
 * with a stored position marker.
 */
package com.lorvoza.android.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.talvirex.enotree.ENOTreeNode;
import com.talvirex.kjava.system.WebCol;
import com.talvirex.utils.ENOUtils;
import com.talvirex.utils.TCRS;
import com.lorvoza.android.R;
import com.lorvoza.android.param.DialogParam;
import com.lorvoza.android.system.SystemHUB;

import java.util.Map;

/**
 * 基金排行与评级列表
 */
public class FundRanking extends CommonTradeQuery {

	/**
	 * Intent extra key holding the frame type, PH or PJ; onCreate defaults to PH when the extra is
	 * absent.
	 */
	public static final String RANKTYPE = "rt";
	
	/**
	 * Request states kept in m_nState; within this class only styleReq, styleReqSend, HQReq and
	 * error are set or tested.
	 */
	public static final int styleReq = 1;
	public static final int styleReqSend = 2;
	public static final int HQReq = 3;
	public static final int addFundcode = 4;
	public static final int fundType = 5;
	public static final int fundPH = 6;
	public static final int Phparam = 7;
	public static final int fundInfo = 8;
	public static final int goHome = 9;
	
	public static final int PH = 1;// 排行
	public static final int PJ = 2;// 评级
	/**
	 * Failure state; with it buildRequestData matches neither branch and returns an empty string.
	 */
	public static final int error = 0;
	public String m_styleName;
	public String m_orderName;
	public String m_nstyle;
	public String m_nordertype;
	public int m_nFrameType;
	/**
	 * Page size, sent as count in both list requests; updateScrollList treats visible row index
	 * reqNum - 1 (19 for 20) as the bottom of the page.
	 */
	public int reqNum = 20;
	/**
	 * Zero-based page index for rating paging; the rating request sends a stored position value
	 * only when this is above 0.
	 */
	public int curPage = 0;
	/**
	 * Style record set: after a style reply, row 0 supplies the default style code (column 0) and
	 * name (column 1), and the set is cached in SystemHUB so later instances skip the style
	 * request.
	 */
	public TCRS styleRs;
	public int m_nState;
	/**
	 * Query string last passed to setHQPXType; a different string clears the paging marker.
	 */
	public String lastStrUrl = "";
	
	/**
	 * Code of the row last tapped, read by the per-fund menu actions.
	 */
	public String fundCode;
	
	/**
	 * 创建下拉选择
	 */
	@Override
	public Dialog onCreateDialog(int id){
	    // CHOICE_FUND_RANK is the options menu opened by the first button, and
	    // CHOICE_FUND_RANK_ITEM is the per-fund menu opened after a row tap; any other id goes to
	    // the base class.
	    switch (id) {
			case CHOICE_FUND_RANK:
			    return new AlertDialog.Builder(this)
					   .setTitle(R.string.main_menu_title)
					   .setItems(R.array.option_dialog_items_sub, new OnClickListener(){
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							onMenuItemClick(dialog, which);
						}
					}).create();
	
			case CHOICE_FUND_RANK_ITEM:
				return new AlertDialog.Builder(this)
					   .setTitle(R.string.main_menu_title)
					   .setItems(R.array.dialog_items_selected_fund, new OnClickListener(){
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							onSelectedItemMenuItemClick(dialog, which);
						}
					}).create();
			default:
			    	break;
		}
	    
	    return super.onCreateDialog(id);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The adapter id is used as the index into recList, so it must equal the row position.
		fundCode = getSelectedRowCode((int) id);
		
		showDialog(CHOICE_FUND_RANK_ITEM);
	}
	
	@Override
	public void btn0OnClick() {
		showDialog(CHOICE_FUND_RANK);
	}
	
	/**
	 * Each recList row maps a field id to a cell map whose "value" entry holds the text; the code
	 * column is fieldids[7] in the ranking layout and fieldids[4] in the rating layout. Returns
	 * null when the row or that cell is missing.
	 */
	public String getSelectedRowCode(int position) {
		Map<String, Map<String, String>> node = (Map) recList.get(position);
		if (node != null) {
			String nodeName;
			if (m_nFrameType == PH) {
				nodeName = fieldids[7];
			} else {
				nodeName = fieldids[4];
			}
			Map<String, String> obj = node.get(nodeName);
			if (obj != null) {
				return obj.get("value");
			}
		}
		
		return null;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// the rating pages by scrolling
		contentListView.setOnScrollListener(this);
		m_nFrameType = this.getIntent().getIntExtra(RANKTYPE, PH);
		// Start with the style request unless a style set is already cached, in which case the
		// first request is the list itself.
		m_nState = styleReq;
		styleRs = SystemHUB.getFundStyle();
		if (styleRs != null) {
			m_nState = HQReq;
		}
		// Defaults used when no preference supplies a style or order; the rating frame sends no
		// order type.
		m_nstyle = "1";
		m_styleName = "股票型基金";
		if (m_nFrameType == PH) {
			m_nordertype = "1";
			m_orderName = "最近一天";
		} else {
			m_nordertype = "";
			m_orderName = "";
		}
		// Request settings for this screen: unencrypted data sent to the tc_mfunc endpoint.
		m_isEncryptData = false;
		m_strReqUrl = "tc_mfunc";
	}

	@Override
	public void parseRequestData(byte[] data, boolean isError) {
		// Runs for every reply: old rows are dropped and the progress view is hidden before any
		// branch, so each error exit leaves an empty list.
		recList.clear();
		m_isRefresh = false;
		basicHandler.sendEmptyMessage(HIDE_PROGRESS);
		SystemHUB.RequestState = 2;
		if (isError) {
			DialogParam msg = new DialogParam();
			msg.clear();
			msg.setActivity(0);
			msg.setReqCode(0);
			msg.setTitleId(R.string.main_menu_prompt);
			msg.setMsg(SystemHUB.getCommServ().getErrorMessage());
			msg.setMainThread(false);
			showAlert(msg);
			// A network failure ends the state machine; any later buildRequestData returns an
			// empty string.
			m_nState = error;
			return;
		}
		m_rs = new TCRS(data);
		if (m_rs.IsError()) {
			DialogParam msg = new DialogParam();
			msg.clear();
			msg.setActivity(0);
			msg.setReqCode(0);
			msg.setTitleId(R.string.main_menu_prompt);
			msg.setMsg(m_rs.getErrMsg());
			msg.setMainThread(false);
			showAlert(msg);
			return;
		}
		
		// A style reply only seeds the style code and name from its first row; the list itself is
		// requested once fillContent sees styleReqSend.
		if (m_nState == styleReqSend) {
			styleRs = m_rs;
			if (styleRs.IsEof())  {
				DialogParam msg = new DialogParam();
				msg.clear();
				msg.setActivity(0);
				msg.setReqCode(0);
				msg.setTitleId(R.string.main_menu_prompt);
				msg.setMsg("查不到相关基金类型");
				msg.setMainThread(false);
				showAlert(msg);
				// With an empty style set the state becomes error, but FILL_CONTENT is still
				// posted below, so fillContent renders through the base class instead of chaining
				// a list request.
				m_nState = error;
			} else {
				SystemHUB.setFundStyle(styleRs);
				m_nstyle = styleRs.toString(0);
				m_styleName = styleRs.toString(1);
			}
		} else {
			try{
				// Any exception thrown while parsing the list reply is shown as an alert and moves
				// the state to error.
				parseResponse(data);
			} catch(Exception e) {
				m_nState = error;
				DialogParam msg = new DialogParam();
				msg.clear();
				msg.setActivity(0);
				msg.setReqCode(0);
				msg.setTitleId(R.string.main_menu_prompt);
				msg.setMsg("parseResponse exception: " + e.getMessage());
				msg.setMainThread(false);
				showAlert(msg);
				return;
			}
		}
		basicHandler.sendEmptyMessage(FILL_CONTENT);
	}

	@Override
	public Object buildRequestData() {
		m_isRefresh = false;
		String res = "";
		// The state advances at build time so that parseRequestData can tell which reply has
		// arrived.
		if (m_nState == styleReq) {
			res = "tc_mfuncno=504&tc_sfuncno=22";
			m_nState = styleReqSend;
		} else if (m_nState == HQReq) {
			switch(m_nFrameType) {
				case PH: // 排行
					res = "tc_mfuncno=504&tc_sfuncno=25&style=" + m_nstyle + "&ordertype=" + m_nordertype;
					break;
				case PJ: // 评级
					String postName = "";
					// With a marker name, a nonzero page and a non-null value, the value is sent:
					// for example, name pos and value X on page 1 give &pos=X. On page 0, or with
					// a null value, an empty poststr is sent, and with no marker name nothing is
					// added.
					if (null != m_strPostionName && !m_strPostionName.equals("")) { 
						if (null != m_strPostionLast && 0 != curPage) {
							postName = "&" + m_strPostionName + "=" + m_strPostionLast;
						} else {
							postName = "&poststr=";
						}
					}
					res = "tc_mfuncno=504&tc_sfuncno=26&style=" + m_nstyle + "&qryflag=0" + postName;
					break;
				default:
					break;
			}
			// Both list variants ask for reqNum rows, for example &count=20.
			res += "&count=" + reqNum;
		}
		return res;
	}
	

	@Override
	public void fillContent() {
		// After a style reply, switch to the list state and issue the ranking or rating request at
		// once. Only list replies render rows and set the title, which is the style name, then the
		// order name, then 排行 or 评级.
		if (m_nState == styleReqSend) {
			m_nState = HQReq;
			makeRequest();
		} else {
			super.fillContent();
			String title = m_styleName + m_orderName 
				+ ((m_nFrameType == PH) ? "排行" : "评级");
			setWinTitle(title);
		}
	}
	
	/**
	 * Item 0 passes the tapped code to addSelectedFund. Item 1 finds the column aliased 基金资讯 in
	 * the column tree and opens its page with &ofcode=<code> appended to the column's page
	 * parameters.
	 */
	public void onSelectedItemMenuItemClick(DialogInterface dialog, int which) {
		switch(which) {
			case 0:
				addSelectedFund(fundCode);
				break;
			case 1:
			{
				int colId = ListMenu.getColIDByAlias("基金资讯");
				ENOTreeNode node = SystemHUB.m_colTree.getTreeNode(colId);
				WebCol wc = (WebCol) node.obj;
				SystemHUB.switchToWnd(
					wc.m_strPageName, 
					node.nUID, 
					wc.m_strWCName, 
					wc.m_strPageParam + "&ofcode=" + fundCode, 
					this);
			}
				break;
			default:
				break;
		}
	}
	
	public void onMenuItemClick(DialogInterface dialog, int which) {
		switch (which) {
		case 0:
		{
			// The frame type is handed over through a static field on FundRankParam, set before
			// the parameter screen starts; its result comes back under PARAMSETTING.
			FundRankParam.PARMTYPE = this.m_nFrameType;
			Intent intent = SystemHUB.genIntent("fundrankparam",
				0, "排序选项",
				"", this);
			this.startActivityForResult(intent, PARAMSETTING);
		}
		
		default:
			break;
		}
	}
	
	@Override
	public void setBtnsText()
	{
		super.setBtnsText();
		btn0.setText(R.string.main_menu_title_sub);
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		super.onScrollStateChanged(view, scrollState);
		// Paging is checked only once scrolling has stopped.
		if (AbsListView.OnScrollListener.SCROLL_STATE_IDLE == scrollState) {
			updateScrollList(view);
		}
	}
	
	/**
	 * At the top of the list on a page above 0, curPage drops by one, that page's marker in
	 * m_vPostion becomes the request position, and the two newest markers are removed. Reaching
	 * row reqNum - 1 moves forward to the marker at the new index. For example, at the top of page
	 * 1, curPage becomes 0 and m_vPostion[0] is used.
	 */
	public void updateScrollList(AbsListView view) {
		boolean isReq = false;
		if (view.getFirstVisiblePosition() == 0) {
			if (0 == curPage) {
				return;
			}
			this.m_strPostionLast = (String) this.m_vPostion.get(--curPage);
			this.m_vPostion.remove(this.m_vPostion.size() - 1);
			this.m_vPostion.remove(this.m_vPostion.size() - 1);
			isReq = true;
		} else if (view.getLastVisiblePosition() == reqNum - 1) {
			this.m_strPostionLast = (String) this.m_vPostion.get(++curPage);
			isReq = true;
		}
		if (isReq) {
			makeRequest();
			// Only the rating title shows the page, counted from 1: curPage 1 gives 第2页.
			String title = m_styleName + m_orderName 
					+ ((m_nFrameType == PH) ? "排行" : "评级-第" + (curPage+1) + "页");
			setWinTitle(title);
		}
	}
	
	@Override
	public void onStart() {
		// Preferences are applied before super.onStart runs; the ranking frame joins the fund-type
		// and period strings with & into one query string.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		String hqpx = sp.getString("fundtype", "");
		if (PH == m_nFrameType) {
			hqpx += "&";
			hqpx += sp.getString("rankperoid", "");
		}
		setHQPXType(hqpx);
		super.onStart();
	}
	
	public void setHQPXType(String strUrl) {
		// A changed query string means a different list, so the stored paging marker is cleared.
		if (!this.lastStrUrl.equals(strUrl)) {
			this.m_strPostionLast = "";
		}
		
		// Each parameter has the form code^name: for example, style=3^Bond gives m_nstyle 3 and
		// m_styleName Bond. Without ^ the code also serves as the name, and a missing or empty
		// parameter keeps the current value.
		String nstyle = ENOUtils.getURLParam(strUrl, "style");
		if (null != nstyle && !"".equals(nstyle)) {
			int index = nstyle.indexOf("^");
			m_nstyle = (-1 == index) ? nstyle : nstyle.substring(0, index);
			m_styleName = (-1 == index) ? m_nstyle : nstyle.substring(index+1);
		}
		String nordertype = ENOUtils.getURLParam(strUrl, "ordertype");
		if (null != nordertype && !"".equals(nordertype)) {
			int index = nordertype.indexOf("^");
			m_nordertype = (-1 == index) ? nordertype : nordertype.substring(0, index);
			m_orderName = (-1 == index) ? m_nordertype : nordertype.substring(index+1);
		}
		this.lastStrUrl = strUrl;
	}
}
