/*
 * A tree node: childNode is the first child and brotherNode the next sibling. nPID and the
 * constructor are package-private.
 */
package com.talvirex.enotree;

public class ENOTreeNode {
	public int nUID;
	public Object obj;
	public ENOTreeNode childNode;
	public ENOTreeNode brotherNode;

	int nPID;

	ENOTreeNode(int uid, int pid, Object o) {
		nUID = uid;
		nPID = pid;
		obj = o;
	}
}
