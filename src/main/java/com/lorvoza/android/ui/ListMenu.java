/*
 * Shows the children of one node of the shared menu tree SystemHUB.m_colTree as a clickable list,
 * each row holding a title and a ready-built Intent. onCreate and fillContent both call
 * addActiveMenu, which runs getData on the node for m_nWndID and sets a new SimpleAdapter; getData
 * gets each child's Intent from SystemHUB.genIntent. parseRequestData merges server menu records
 * into that shared tree through parseActiveMenu, then posts FILL_CONTENT. onItemClick reads the
 * Intent back from the clicked row and handles version, update, logout and login-gated items
 * before starting it.
 */
package com.lorvoza.android.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.talvirex.enotree.ENOTree;
import com.talvirex.enotree.ENOTreeNode;
import com.talvirex.kjava.system.WebCol;
import com.talvirex.utils.ENOUtils;
import com.talvirex.utils.TCRS;
import com.lorvoza.android.config.SysConfig;
import com.lorvoza.android.system.SystemHUB;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// 应用的主功能菜单页面，即列表样式的菜单
public class ListMenu extends BasicActivity implements OnItemClickListener {
	public ListView listView;                       // TabHost的列表控件;
	public List<Map<String, Object>> contentList;   // 列表控件ListView ListView的数据源
	/**
	 * True only when addActiveMenu produced at least one row; while true, btn1OnClick skips the
	 * parent's action.
	 */
	public boolean activeMenuLoaded = false;        // 活动目录菜单是否加载成功
	/**
	 * Static, so it is shared by every ListMenu; it holds the last clicked Intent so
	 * redirectAfterTradeLogin can start it after a login screen returns.
	 */
	public static Intent intent;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Created before super.onCreate because the base class receives it as the content view.
		listView = new ListView(this);
		super.onCreate(savedInstanceState, listView);
		// With nUID 0 this first fill from the tree is skipped; addActiveMenu below still fills
		// the list from m_nWndID.
		if(nUID != 0) {
			contentList = getData(SystemHUB.m_colTree.getTreeNode(nUID));
			
			SimpleAdapter listAdapter = new SimpleAdapter(this, contentList,
				R.layout.listmenu_item, new String[] { "title" },
				new int[] { R.id.title });
			listView.setAdapter(listAdapter);
			listView.setTextFilterEnabled(true);
		}
		listView.setLayoutAnimation(SysConfig.getLayoutAnimation());
		listView.setOnItemClickListener(this);

		// 动态添加系统活动目录菜单
		// addActiveMenu rebuilds contentList and the adapter from the node of m_nWndID, replacing
		// any adapter set above.
		activeMenuLoaded = addActiveMenu();
		// The start-up refresh is turned off once the menu loads. It is turned back on just once
		// after a trade login, because loginRefreshMenu is consumed here.
		if (activeMenuLoaded) {
			needRefreshOnStartFlg = false;
			if (SystemHUB.isTradeLogin() && SystemHUB.loginRefreshMenu) {
				needRefreshOnStartFlg = true;
				SystemHUB.loginRefreshMenu = false;
			}
		}
	}
	
	// tag 节点下的子节点列表。
	// 根据菜单项的名字动态生成Intent对象。
	// List<Map<String, Object>> 返回菜单列表，供SimpleAdapter 对象加入ListView；
	// tag 菜单树上的父节点；
	public List<Map<String, Object>> getData(ENOTreeNode tag) {
		// Walks tag's children in sibling order (childNode, then bortherNode), adding one row per
		// child. No children gives an empty list, never null; tag itself must not be null.
		String stockCode, urlParam;
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		ENOTreeNode p0 = tag.childNode;
		if (p0 != null) {
			while (p0 != null) {
				WebCol webCol = (WebCol) p0.obj;
				Intent intent;
				// 根据功能菜单的名字来判断是否为个股资讯
				if (nUID == getColIDByAlias("个股资讯")) {
					// The values come from this screen's m_strReqUrl, and isform defaults to 1
					// when absent. With stockcode 000001 and no isform, the params become
					// "isform=1&stockcode=000001&" + page param + "&stkcode=000001".
					String stockName = ENOUtils.getURLParam(m_strReqUrl, "stockname");
					stockCode = ENOUtils.getURLParam(m_strReqUrl, "stockcode");
					int isForm = ENOUtils.getURLParam(m_strReqUrl, "isform", 1);
					intent = SystemHUB.genIntent("newscontent", p0.nUID,
							webCol.m_strWCName + "(" + stockName + ")",
							"isform=" + isForm + "&stockcode=" + stockCode + "&"
									+ webCol.m_strPageParam + "&stkcode=" + stockCode, this);
				}
				// 根据功能菜单的名字来判断是否为基金资讯
				else if (nUID == getColIDByAlias("基金资讯")) {
					urlParam = ENOUtils.getURLParam(m_strReqUrl, "ofcode");
					intent = SystemHUB.genIntent("newscontent", p0.nUID,
							webCol.m_strWCName, webCol.m_strPageParam + "&ofcode=" + urlParam, this);
				} else
					intent = SystemHUB.genIntent(webCol.m_strPageName, p0.nUID,
							webCol.m_strWCName, webCol.m_strPageParam, this, tag);			
				addItem(list, p0, intent);
				p0 = p0.bortherNode;
			}
		}
		return list;
	}

	// 动态添加系统活动目录的菜单
	public boolean addActiveMenu() {
		// Returns true only when the node for m_nWndID has at least one child row; the node is
		// passed to getData as found, so it must exist.
		boolean flg = true;
		ENOTree m_colTree = SystemHUB.m_colTree;
		ENOTreeNode p0 = m_colTree.getTreeNode(m_nWndID);
		List<Map<String, Object>> list = getData(p0);
		if(list != null) {
			contentList = list;
			SimpleAdapter listAdapter = new SimpleAdapter(this, contentList,
				R.layout.listmenu_item, new String[] { "title" },
				new int[] { R.id.title });
			listView.setAdapter(listAdapter);
			if(list.size() < 1) flg = false;
		}
		else flg = false;
		return flg;
	}

	// 根据功能名称获取功能菜单UID
	public static int getColIDByAlias(String strWName) {
		// Scans only the direct children of the root, comparing names exactly. Returns the first
		// match's uid, or -1 when nothing matches or there is no root.
		int nRet = -1;
		ENOTree m_colTree = SystemHUB.m_colTree;
		ENOTreeNode p0 = m_colTree.getRootNode();
		if(p0 != null) {
			p0 = p0.childNode;
			while(p0 != null) {
				WebCol webCol = (WebCol)p0.obj;
				if(webCol.m_strWCName.equals(strWName)) {
					nRet = p0.nUID;
					break;
				}
				p0 = p0.bortherNode;
			}
		}
		return nRet;
	}

	// 动态添加系统活动目录的菜单
	// m_activeMenu 中保存了所有系统交流视图的活动目录。
	public boolean addActiveMenu2() {
		// Reads a per-window tree built by parseActiveMenu2. It returns false only when no tree is
		// stored for m_nWndID, so an empty stored tree still returns true.
		boolean flg = true;
		ENOTree m_colTree = SystemHUB.m_activeMenu.get(m_nWndID);
		if(m_colTree != null) {
			// 得到活动目录菜单的根节点
			ENOTreeNode p0 = m_colTree.getRootNode();
			List<Map<String, Object>> list = getData(p0);
			if(list != null) {
				if(contentList == null)
					contentList = list;
				else {
					// The new rows come first and the old contentList is appended after them, so
					// active items are shown on top.
					list.addAll(contentList);
					contentList = list;
				}
				SimpleAdapter listAdapter = new SimpleAdapter(this,
					contentList, R.layout.listmenu_item,
					new String[] { "title" }, new int[] { R.id.title });
				listView.setAdapter(listAdapter);
			}
		}
		else flg = false;
		return flg;
	}
	
	// 构造 Intent
	public Intent activityIntent(ENOTreeNode treeNode) {
		WebCol webCol = (WebCol) treeNode.obj;
		// Passes uid 0 rather than the node's own uid.
		return SystemHUB.genIntent(webCol.m_strPageName, 0, webCol.m_strWCName, webCol.m_strPageParam,this);
	}

	public Intent browseIntent(ENOTreeNode treeNode) {
		// Reopens this same activity for the given node, passing its uid as "uid" and its name as
		// "w".
		Intent intent = new Intent();
		intent.setClass(this, ListMenu.class);
		intent.putExtra("uid", treeNode.nUID);
		intent.putExtra("w", ((WebCol) treeNode.obj).m_strWCName);
		return intent;
	}

	// 添加菜单功能项到 list 列表节点中
	public void addItem(List<Map<String, Object>> list, ENOTreeNode tag, Intent intent) {
		// The adapter binds only "title" to R.id.title; "intent" travels with the row and is read
		// back in onItemClick.
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("title", ((WebCol) tag.obj).m_strWCName);
		map.put("intent", intent);
		list.add(map);
	}

	public void onItemClick(AdapterView<?> adapterView, View view, int index, long arg3) {
		Map<String, Object> map = (Map<String, Object>) listView.getItemAtPosition(index);
		// Stored in the static field so redirectAfterTradeLogin can start it later.
		intent = (Intent) map.get("intent");
		//为版本信息进行设置
		if ("bbxx".equals(intent.getStringExtra("a"))) {
			// Extra "a" picks a special action; "bbxx" only shows the current version string taken
			// from parameter record 13.
			String parastr = SystemHUB.getParameter().getRecord(13);
			showMessage("当前版本号:" + parastr);
			return;
		} else if ("update".equals(intent.getStringExtra("a"))) {
			//判断最新的版本信息,根据最新版本号与当前版本号比较,相同则显示已经是最新版本
			try {
				String parastr = SystemHUB.getParameter().getRecord(13);
				// The strings must match exactly to count as up to date. Otherwise the update path
				// is opened in a browser, with a fixed address used when the config gives none.
				if (LorvozaLogon.lastVer.compareTo(parastr) == 0) {
					showMessage("您已是最新版本！");
					return;
				} else {
					String url = SysConfig.getUpdatePath();
					if (url == null || url.equals("")) {
						url = "http://wap.update.example/";
					}
					startActivity(new Intent(Intent.ACTION_VIEW, Uri
							.parse(url)));
					return;
				}
			} catch (Exception ex) {
				// After a failure the code does not return, so it falls through to the "l" checks
				// below.
				showMessage("打开升级网址失败！");
			}
		}

		// Extra "l" controls login: "-1" logs out, and "1" sends the user to trade login first,
		// whose result leads to redirectAfterTradeLogin. getExtras must be non-null here.
		if ("-1".equals(intent.getExtras().getString("l"))) // 强制登出
		{
			if (!SystemHUB.isTradeLogin()) {
				showMessage(R.string.NotLoginErrorStr);
			} else {
				// Clearing the login result is what makes isTradeLogin false afterwards.
				SystemHUB.setTradeLoginRes(null);
				// 清除持仓
				SystemHUB.YH_data = null;
				showMessage(R.string.LoginOutSuc);
			}
		} else if ("1".equals(intent.getExtras().getString("l"))
				&& !SystemHUB.isTradeLogin())
			startActivityForResult(SystemHUB.genIntent("tradelogin", 0,
					"交易登录", "", this), TRADE_LOGIN);
		else
			startActivity(intent);
	}

	// 保存活动目录菜单项到子菜单中
	public void parseActiveMenu(byte x[]) {
		ENOTreeNode p1, p2;
		int nPostion = -1;
		ENOTree m_colTree = SystemHUB.m_colTree;
		// Merges server menu records into the shared tree as children of the node for m_nWndID.
		ENOTreeNode p0 = m_colTree.getTreeNode(m_nWndID);
		if(p0 == null) return;
		int nFlg, nPID = p0.nUID;
		// Server ids are shifted by the current max uid plus 2 so they cannot clash with local
		// uids. For example, with max 40, server id 3 becomes uid 45 and parent id 1 becomes 43.
		int nMax = m_colTree.GetMaxUid() + 2;	// 老的菜单和新插入的菜单按此值区分开
		WebCol wcCol, wcCol1 = (WebCol)p0.obj;
		// Only ORs in a login-state bit; nothing here clears the other bit.
		if(SystemHUB.isTradeLogin())
			wcCol1.m_nProperty = wcCol1.m_nProperty | (1 << 13);	// 登录后菜单状态
		else
			wcCol1.m_nProperty = wcCol1.m_nProperty | (1 << 12);	// 未登录菜单状态
		// 先删除本地不合法菜单项
		for(p2 = p0.childNode; p2 != null; ) {
			wcCol = (WebCol)p2.obj;
			nFlg = wcCol.m_nProperty & 0x100;
			if(nFlg == 0x100) {
				// The index and the next sibling are read before the delete, because the node is
				// removed from the tree.
				int nDelPos = m_colTree.IndexOf(p2.nUID);
				p2 = p2.bortherNode;
				m_colTree.DeleteTreeNode(nDelPos);
				continue;			
			}
			// Keeps the index of the first surviving local child; top-level server items are
			// inserted there.
			if(nPostion < 0)
				nPostion = m_colTree.IndexOf(p2.nUID);
			p2 = p2.bortherNode;
		}
		// With no surviving children, insertion starts at the parent's own index.
		if(nPostion < 0) nPostion = m_colTree.IndexOf(nPID);
		TCRS tcrs = new TCRS(x);
		if(!tcrs.IsError() && tcrs.getRecords()>0) {
			tcrs.moveFirst();
			while (!tcrs.IsEof()) {
				wcCol = new WebCol();
				int nID = tcrs.getInt(0);
				int nUID = nID + nMax;
				int nPID1 = tcrs.getInt(1);
				wcCol.m_strWCName = tcrs.toString(2);
				System.out.println(nID + "  " + nPID1 + "  " + tcrs.toString(2));
				String strPageUrl = tcrs.toString(3);
				// Splits at the first "?": "page?a=1" gives name "page" and param "a=1"; with no
				// "?" the param is empty.
				int nIndex = strPageUrl.indexOf("?");

				wcCol.m_strPageName = 
					(nIndex == -1) ? strPageUrl : strPageUrl.substring(0,nIndex);
				wcCol.m_strPageParam =
					(nIndex == -1) ? "" : strPageUrl.substring(nIndex + 1);
				wcCol.m_menuImg = tcrs.toString(4);
				wcCol.m_nProperty =  0x100 | tcrs.getShortInt(5);
				// A negative parent id puts the item directly under the window node at nPostion.
				// Otherwise its parent is another server item, shifted by the same offset.
				if(nPID1 < 0)
					m_colTree.InsertObject(nPostion, nUID, nPID, wcCol);
				else
					m_colTree.InsertObject(nUID, nPID1 + nMax, wcCol);
				// Advances after every record, nested or not, so top-level items keep their server
				// order.
				if(nPostion >= 0) nPostion++;
				tcrs.moveNext();
			};
		}
		// Runs once, after all deletes and inserts.
		m_colTree.BuildTree(null);
	}

	public void parseActiveMenu2(byte x[]) {
		// Builds a separate tree from the records, without uid offsets or flags, and stores it in
		// m_activeMenu under m_nWndID for addActiveMenu2. Nothing is stored on error or when there
		// are zero records.
		TCRS tcrs = new TCRS(x);
		if(!tcrs.IsError() && tcrs.getRecords()>0) {
			ENOTree m_colTree = new ENOTree();
			ENOTreeNode p0 = m_colTree.getRootNode();
			p0.nUID = -1;
			WebCol wcCol;
			while (!tcrs.IsEof()) {
				wcCol = new WebCol();
				int nUID = tcrs.getInt(0);
				int nPID = tcrs.getInt(1);
				wcCol.m_strWCName = tcrs.toString(2);
				
				String strPageUrl = tcrs.toString(3);
				int nIndex = strPageUrl.indexOf("?");
				if(nIndex == -1) {
					wcCol.m_strPageName = strPageUrl;
					wcCol.m_strPageParam = "";
				}
				else {
					wcCol.m_strPageName = strPageUrl.substring(0, nIndex);
					strPageUrl = strPageUrl.substring(nIndex + 1);
					wcCol.m_strPageParam = strPageUrl;
				}
				wcCol.m_menuImg = tcrs.toString(4);
				wcCol.m_nProperty = tcrs.getShortInt(5);
				m_colTree.InsertObject(nUID, nPID, wcCol);
				tcrs.moveNext();
			}
			m_colTree.BuildTree(null);
			SystemHUB.m_activeMenu.put(m_nWndID, m_colTree);
		}
	}
	
	// 系统服务端(业务逻辑服务端)给客户端发送交易交流菜单数据包解析例程
	public void parseRequestData(byte []x, boolean fError) {
		super.parseRequestData(x, fError);
		// Order matters: the tree is merged before FILL_CONTENT is posted, so that when the list
		// is refilled through addActiveMenu it sees the new items.
		parseActiveMenu(x);
		basicHandler.sendEmptyMessage(FILL_CONTENT);
	}

	public void btn1OnClick() {
		if(activeMenuLoaded) return;
		super.btn1OnClick();
	}

	@Override
	public void fillContent() {
		activeMenuLoaded = addActiveMenu();
	}
	
	@Override
	public void redirectAfterTradeLogin() {
		// Starts the last clicked Intent only if the login actually succeeded.
		if (SystemHUB.isTradeLogin()) // 登录成功后，重定向显示业务功能菜单
			startActivity(intent);
	}
}
