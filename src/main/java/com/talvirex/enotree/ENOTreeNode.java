package com.talvirex.enotree;

/** A node of ENOTree: its uid, its object, its first child and its next sibling. */
public class ENOTreeNode {
	public int nUID;
	public int nParentUID;
	public Object obj;
	public ENOTreeNode childNode;
	public ENOTreeNode bortherNode;
}
