/*
 * Supplies the home grid's items from the top-level nodes of SystemHUB.m_colTree. It walks the
 * root's child chain on every call, so a rebuilt tree shows at the grid's next refresh. getView
 * builds a new icon-over-name cell per position and stores the node in the view's tag.
 */
package com.lorvoza.android.utils;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvoza.android.R;
import com.lorvoza.android.system.SystemHUB;
import com.talvirex.enotree.ENOTreeNode;
import com.talvirex.kjava.system.WebCol;

/**
 * The home grid's items: the top-level menu of SystemHUB.m_colTree, read when the grid asks, each
 * an icon (the drawable named by the menu) over its name. An item view's tag is its tree node.
 */
public class ImageAdapter extends BaseAdapter {
	private final Context ctx;
	private final int itemHeight;

	public ImageAdapter(Context ctx, int itemHeight) {
		this.ctx = ctx;
		this.itemHeight = itemHeight;
	}

	/**
	 * Counts by following the first-child link and then the sibling links, so an empty menu gives
	 * 0.
	 */
	public int getCount() {
		int n = 0;
		for (ENOTreeNode p = SystemHUB.m_colTree.getRootNode().childNode; p != null; p = p.bortherNode)
			n++;
		return n;
	}

	public Object getItem(int position) {
		// Steps position times along the sibling chain, so each lookup takes time that grows with
		// the position.
		ENOTreeNode p = SystemHUB.m_colTree.getRootNode().childNode;
		for (int i = 0; i < position; i++)
			p = p.bortherNode;
		return p;
	}

	public long getItemId(int position) {
		// The node's uid serves as the item id.
		return ((ENOTreeNode) getItem(position)).nUID;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ENOTreeNode node = (ENOTreeNode) getItem(position);
		WebCol col = (WebCol) node.obj;
		// convertView is not reused, and each call builds a new cell of the given height.
		LinearLayout item = new LinearLayout(ctx);
		item.setOrientation(LinearLayout.VERTICAL);
		item.setGravity(Gravity.CENTER);
		item.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemHeight));
		ImageView icon = new ImageView(ctx);
		// getIdentifier returns 0 when no drawable has the menu's image name, and that case falls
		// back to menu_default.
		int id = ctx.getResources().getIdentifier(col.m_menuImg, "drawable", ctx.getPackageName());
		icon.setImageResource(id != 0 ? id : R.drawable.menu_default);
		item.addView(icon);
		TextView name = new TextView(ctx);
		name.setText(col.m_strWCName);
		name.setTextColor(Color.WHITE);
		name.setGravity(Gravity.CENTER);
		item.addView(name);
		item.setTag(node);
		return item;
	}
}
