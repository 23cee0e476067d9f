/*
 * Lists the children of one column node from SystemHUB.m_colTree and opens the page of the child
 * that is tapped. getColIDByAlias finds the node's id among the root's direct children by name,
 * and onCreate turns each child into a row holding its name and node. onItemClick reads the node
 * back and switches window using its page name, id, title and parameter.
 */
package com.lorvoza.android.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.talvirex.enotree.ENOTreeNode;
import com.talvirex.kjava.system.WebCol;
import com.lorvoza.android.system.SystemHUB;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StockInfo extends BasicActivity implements OnItemClickListener {

	public static final int m_fromFS = 1;
	public static final int m_fromKX = 2;

	public static final String TEXT = "t";
	public static final String NODE = "n";
	public ListView listView;
	public static final int list = 1;
	public static final int text = 2;

	/**
	 * Walks only the root's direct children through bortherNode. It returns the nUID of the first
	 * child whose m_strWCName equals the name, or -1 when none matches or the root is missing.
	 */
	public int getColIDByAlias(String strWName) {
		ENOTreeNode notree = SystemHUB.m_colTree.getRootNode();
		if (notree != null) {
			ENOTreeNode tree = notree.childNode;
			while (tree != null) {
				WebCol col = (WebCol) tree.obj;
				if (col.m_strWCName.equals(strWName))
					return tree.nUID;

				tree = tree.bortherNode;
			}
		}
		return -1;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		listView = new ListView(this);

		// The list view is created before super.onCreate because it is passed into that call.
		super.onCreate(savedInstanceState, listView);

		ENOTreeNode treeNode = SystemHUB.m_colTree
				.getTreeNode(getColIDByAlias("个股资讯"));

		List<Map<String, Object>> lst = new ArrayList<Map<String, Object>>();
		// When no node is found the list stays empty. Each child becomes a row with its name under
		// TEXT, which the adapter shows, and the node itself under NODE for onItemClick.
		if (treeNode != null) {
			ENOTreeNode tree = treeNode.childNode;
			while (tree != null) {
				WebCol col = (WebCol) tree.obj;
				Map<String, Object> item = new HashMap<String, Object>();
				item.put(TEXT, col.m_strWCName);
				item.put(TEXT, col.m_strWCName);
				item.put(NODE, tree);
				lst.add(item);
				tree = tree.bortherNode;
			}
		}

		SimpleAdapter adapter = new SimpleAdapter(this, lst,
				R.layout.stockinfoleftbarrow, new String[] { TEXT },
				new int[] { R.id.leftMenuItemText });

		listView.setAdapter(adapter);

		listView.setOnItemClickListener(this);
	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The tapped row's NODE entry gives the node, whose WebCol supplies the page name, title
		// and parameter, with nUID as the id.
		ENOTreeNode node = (ENOTreeNode) ((Map<?, ?>) parent.getItemAtPosition(position)).get(NODE);
		WebCol col = (WebCol) node.obj;
		SystemHUB.switchToWnd(col.m_strPageName, node.nUID, col.m_strWCName, col.m_strPageParam, this);
	}

}
