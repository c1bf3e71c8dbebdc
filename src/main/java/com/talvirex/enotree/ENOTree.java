/*
 * Keeps rows in a Vector in insertion order and links them on demand into a first-child,
 * next-sibling tree. InsertObject and DeleteTreeNode change only the row list, and the links stay
 * stale until BuildTree clears them and relinks every row. The root has uid -1, so rows inserted
 * with pid -1 become top-level.
 */
package com.talvirex.enotree;

import java.util.Vector;

/**
 * Rows kept in insertion order; BuildTree links each row under the row whose uid is its pid, or
 * under the root when the pid is the root's uid.
 */
public class ENOTree {
	private ENOTreeNode m_root = new ENOTreeNode(-1, -1, null);
	private Vector<ENOTreeNode> m_rows = new Vector<ENOTreeNode>();

	public ENOTreeNode getRootNode() {
		return m_root;
	}

	public void InsertObject(int uid, int pid, Object obj) {
		InsertObject(-1, uid, pid, obj);
	}

	// a negative or too large index appends
	public void InsertObject(int index, int uid, int pid, Object obj) {
		ENOTreeNode node = new ENOTreeNode(uid, pid, obj);
		if (index < 0 || index > m_rows.size())
			m_rows.addElement(node);
		else
			m_rows.insertElementAt(node, index);
	}

	public void BuildTree(Object param) {
		m_root.childNode = null;
		// Clearing first keeps links from an earlier build, or to deleted rows, out of the new
		// tree.
		for (int i = 0; i < m_rows.size(); i++) {
			ENOTreeNode node = m_rows.elementAt(i);
			node.childNode = null;
			node.brotherNode = null;
		}
		for (int i = 0; i < m_rows.size(); i++) {
			ENOTreeNode node = m_rows.elementAt(i);
			// The lookup searches every row, so a parent inserted after its child is still found.
			ENOTreeNode parent = getTreeNode(node.nPID);
			// A row whose pid matches no uid stays in the list but is left out of the tree.
			if (parent == null)
				continue;
			if (parent.childNode == null) {
				parent.childNode = node;
			} else {
				// Appending to the end keeps siblings in row order.
				ENOTreeNode last = parent.childNode;
				while (last.brotherNode != null)
					last = last.brotherNode;
				last.brotherNode = node;
			}
		}
	}

	// the root for its own uid, null when absent
	public ENOTreeNode getTreeNode(int uid) {
		if (uid == m_root.nUID)
			return m_root;
		// With duplicate uids, the first row wins.
		int index = IndexOf(uid);
		return (index == -1) ? null : m_rows.elementAt(index);
	}

	public int GetMaxUid() {
		// Starting from the root's -1 means an empty tree gives -1.
		int max = m_root.nUID;
		for (int i = 0; i < m_rows.size(); i++)
			max = Math.max(max, m_rows.elementAt(i).nUID);
		return max;
	}

	public int IndexOf(int uid) {
		for (int i = 0; i < m_rows.size(); i++) {
			if (m_rows.elementAt(i).nUID == uid)
				return i;
		}
		return -1;
	}

	public void DeleteTreeNode(int index) {
		if (index >= 0 && index < m_rows.size())
			m_rows.removeElementAt(index);
	}
}
