/*
 * Lists tradable funds a page at a time and lets the user act on a tapped row. onCreate reads the
 * trade type from the "status" URL parameter. That type picks which option list the row dialog
 * shows and which handler runs the choice. Paging is driven by the scroll listener: when scrolling
 * stops, updateScrollList moves curPage and copies the saved position string from m_vPostion into
 * m_strPostionLast, and buildRequestData adds that position and the page size to the request. A
 * tapped row stores its code in fundCode before dialog 10 opens, and both handlers read it from
 * there.
 */
package com.lorvoza.android.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.talvirex.enotree.ENOTreeNode;
import com.talvirex.kjava.system.WebCol;
import com.talvirex.utils.ENOUtils;
import com.lorvoza.android.R;
import com.lorvoza.android.system.SystemHUB;

import java.util.Map;

/**
 * <p>
 * Title: 基金可交易查询
 * </p>
 */
public class FundTradeQuery extends CommonTradeQuery {

	/**
	 * Sent as the count parameter. updateScrollList also uses it to find the last row of a page:
	 * 20 means a last visible position of 19.
	 */
	public int reqNum = 20;// 每次请求的记录条数
	/**
	 * Zero-based page index; the window titles show it plus one.
	 */
	public int curPage = 0;
	public int tradeType;
	public String fundCode;

	@Override
	public Object buildRequestData() {
		String strRequest = m_strReqUrl;
		String strExtReq = "";
		// With no position name, no paging parameter is sent. A null last position sends an empty
		// poststr, which asks for the first page.
		if (m_strPostionName != null && !m_strPostionName.equals("")) {
			if (m_strPostionLast == null) {
				strExtReq += "&poststr=";
			} else {
				strExtReq += "&" + m_strPostionName + "=" + m_strPostionLast;
			}
		}
		strRequest += "&" + "&qryflag=0&count=" + reqNum + strExtReq;
		return strRequest;
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Defaults to 0 when the parameter is missing, which falls into the BuyOptions branch of
		// the dialog.
		tradeType = ENOUtils.getURLParam(m_strReqUrl, "status", 0);
		// 滚动到底自动加载更多
		contentListView.setOnScrollListener(this);// 要添加滚动监听函数，OnScrollStateChanged()
	}

	public Dialog onCreateDialog(int id) {
		switch (id) {
		case 10:
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setTitle(R.string.StrSelectOpt);
			// The listeners read fundCode only when clicked, so a dialog that Android keeps after
			// its first show still acts on the latest tapped row.
			if (tradeType == 1) {
				builder.setItems(R.array.ShuHuiOptions,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface arg0, int arg1) {
								onSelectedItemMenuItemClick(arg0, arg1);
							}
						});
				return builder.create();
			} else if (tradeType == 2) {

				builder.setItems(R.array.ShenGouOptions,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface arg0, int arg1) {
								onSelectedItemMenuItemClick(arg0, arg1);
							}
						});
				return builder.create();

			} else {
				builder.setItems(R.array.BuyOptions,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface arg0, int arg1) {
								onSelectedItemMenuItemClick2(arg0, arg1);
							}
						});
				return builder.create();
			}
		}
		return super.onCreateDialog(id);
	}

	public void btn1OnClick() {
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position,
			long id) {
		// The row id, not the position, is used as the index into recList.
		fundCode = getSelectedRowCode((int) id);
		showDialog(10);
	}

	public String getSelectedRowCode(int pos) {
		Map rec = recList.get(pos);
		if (rec != null) {
			// The code sits in the fourth column as a map whose "value" entry holds the text. A
			// missing record or cell gives null.
			Map map = (Map) rec.get(fieldids[3]);
			if (map != null) {
				return (String) map.get("value");
			}
		}
		return null;
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
		super.onScrollStateChanged(view, scrollState);
		// 停止滚动时，执行加载更多的操作
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
				& !SystemHUB.getCommServ().getIsWorking()) {
			// Pages load only once scrolling is idle and the communication service is not busy, so
			// page requests do not overlap.
			updateScrollList(view);
		}
	}

	/**
	 * 分页加载，当滚动到一页最后或者第一页的时候加载下一页或者上一页
	 */
	public void updateScrollList(AbsListView view) {
		boolean isUpdate = false;
		if (view.getFirstVisiblePosition() == 0) {// 当前滚动到第一行，准备加载上一页
			// Page 0 has no earlier page, so scrolling to the top there does nothing.
			if (curPage == 0) {
				return;
			}
			m_strPostionLast = (String) m_vPostion.get(--curPage);
			// Going back a page drops two entries from the vector, while going forward only reads
			// one.
			m_vPostion.remove(m_vPostion.size() - 1);
			m_vPostion.remove(m_vPostion.size() - 1);
			isUpdate = true;
		} else if (view.getLastVisiblePosition() == (reqNum - 1)) {// 当前滚动到最后一行，准备加载下一页
			// Expects m_vPostion to already hold an entry at the new page index.
			m_strPostionLast = (String) m_vPostion.get(++curPage);
			isUpdate = true;
		}
		if (isUpdate) {
			// Titles change only for trade types 1 and 2; other types keep their title.
			makeRequest();
			if (tradeType == 1) {
				setWinTitle("可认购基金查询-第" + (curPage + 1) + "页");
			}
			if (tradeType == 2) {
				setWinTitle("可申购基金查询-第" + (curPage + 1) + "页");
			}
		}
	}

	public void onSelectedItemMenuItemClick(DialogInterface dialog, int item) {
		switch (item) {
		case 0:
			// 赎回
			Intent i = new Intent();
			i.putExtra("fc", fundCode);
			// Result code 4, with the code under "fc", hands the chosen fund back to the calling
			// activity before this one closes.
			setResult(4, i);
			finish();
			break;
		case 1:
			// 自选
			addSelectedFund(fundCode);
			break;
		case 2:
			// 资讯
			int nUID = ListMenu.getColIDByAlias("基金资讯");
			// The info column is found by its alias in the column tree. It opens with the fund
			// code appended to its own page parameters.
			ENOTreeNode node = SystemHUB.m_colTree
					.getTreeNode(nUID);
			WebCol col = (WebCol) node.obj;
			SystemHUB.switchToWnd(
					col.m_strPageName,
					node.nUID, col.m_strWCName,
					col.m_strPageParam + "&ofcode=" + fundCode, this);
			break;
		default:
			break;
		}
	}

	public void onSelectedItemMenuItemClick2(DialogInterface dialog,
			int item) {

		// Case numbers follow the entry order of BuyOptions. The first two open the matching trade
		// windows with the fund code as ofcode.
		switch (item) {
		case 0:
			// 认购
			SystemHUB.switchToWnd("of_jjrg", -1, "基金认购",
					"tc_mfuncno=" + 500 + "&tc_sfuncno=" + 34 + "&ofcode="
							+ fundCode, this);
			break;
		case 1:
			// 申购
			SystemHUB.switchToWnd("of_jjsg", -1, "基金申购",
					"tc_mfuncno=" + 500 + "&tc_sfuncno=" + 35 + "&ofcode="
							+ fundCode, this);
			break;
		case 2:
			// 自选
			addSelectedFund(fundCode);
			break;
		case 3:
			// 资讯
			int nUID = ListMenu.getColIDByAlias("基金资讯");
			ENOTreeNode node = SystemHUB.m_colTree
					.getTreeNode(nUID);
			WebCol col = (WebCol) node.obj;
			SystemHUB.switchToWnd(
					col.m_strPageName,
					node.nUID, col.m_strWCName,
					col.m_strPageParam + "&ofcode=" + fundCode, this);
			break;
		default:
			break;
		}
	}
}
