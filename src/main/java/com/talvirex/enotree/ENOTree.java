package com.talvirex.enotree;

import java.util.ArrayList;
import java.util.List;

/**
 * A tree kept as a flat list of nodes in order; BuildTree links each node under its parent (the
 * root when the parent uid is the root's or unknown), children in list order.
 */
public class ENOTree {
	private final ENOTreeNode root = new ENOTreeNode();
	private final List<ENOTreeNode> nodes = new ArrayList<ENOTreeNode>();

	public ENOTreeNode getRootNode() {
		return root;
	}

	public ENOTreeNode getTreeNode(int uid) {
		if (uid == root.nUID)
			return root;
		int i = IndexOf(uid);
		return i < 0 ? null : nodes.get(i);
	}

	public void InsertObject(int uid, int parentUid, Object obj) {
		InsertObject(-1, uid, parentUid, obj);
	}

	/** Inserts at position in the list, or at its end when position is out of range. */
	public void InsertObject(int position, int uid, int parentUid, Object obj) {
		ENOTreeNode n = new ENOTreeNode();
		n.nUID = uid;
		n.nParentUID = parentUid;
		n.obj = obj;
		if (position < 0 || position > nodes.size())
			nodes.add(n);
		else
			nodes.add(position, n);
	}

	public void BuildTree(ENOTreeNode unused) {
		root.childNode = null;
		for (ENOTreeNode n : nodes) {
			n.childNode = null;
			n.bortherNode = null;
		}
		for (ENOTreeNode n : nodes) {
			ENOTreeNode parent = getTreeNode(n.nParentUID);
			if (parent == null || parent == n)
				parent = root;
			if (parent.childNode == null) {
				parent.childNode = n;
			} else {
				ENOTreeNode last = parent.childNode;
				while (last.bortherNode != null)
					last = last.bortherNode;
				last.bortherNode = n;
			}
		}
	}

	public int GetMaxUid() {
		int max = root.nUID;
		for (ENOTreeNode n : nodes)
			max = Math.max(max, n.nUID);
		return max;
	}

	public int IndexOf(int uid) {
		for (int i = 0; i < nodes.size(); i++)
			if (nodes.get(i).nUID == uid)
				return i;
		return -1;
	}

	public void DeleteTreeNode(int index) {
		if (index >= 0 && index < nodes.size())
			nodes.remove(index);
	}
}
