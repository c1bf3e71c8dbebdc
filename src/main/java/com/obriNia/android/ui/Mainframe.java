/*
 * On every start, rebuilds the shared column tree SystemHUB.m_colTree from the menu bytes held in
 * system parameters: each record becomes a WebCol inserted by uid and parent uid, with the link
 * split at its first '?' into page and param, and BuildTree then links the nodes. ListMenu reads
 * this tree to build its lists.
 */
package com.obriNia.android.ui;

import com.talvirex.enotree.ENOTree;
import com.talvirex.kjava.system.WebCol;
import com.talvirex.utils.TCRS;
import com.obriNia.android.system.SystemHUB;

public class Mainframe extends BasicActivity
{
	@Override
	protected void onStart()
	{
		super.onStart();

		parseMenuData(SystemHUB.getParameter().getMenus());
	}

	/**
	 * Replies need no handling here, since the menus come from stored parameters.
	 */
	protected void unpackDataToUI(TCRS rs, boolean errorFlag)
	{
		
	}

	public void parseMenuData(byte[] data)
	{
		try
		{
			TCRS rs = new TCRS(data);
			
			// A new tree replaces the old one on each start, and its root gets uid -1.
			SystemHUB.m_colTree = new ENOTree();
			SystemHUB.m_colTree.getRootNode().nUID = -1;			
			
			while( !rs.IsEof())
			{
				WebCol wc = new WebCol();
				
				int nUID = rs.getInt(0);
				int nPID = rs.getInt(1);
				
				wc.m_strWCName = rs.toString(2);
				
				String link = rs.toString(3);
				int index = link.indexOf("?");
				wc.m_strPageName = (index == -1) ? link : link.substring(0, index);
				wc.m_strPageParam = (index == -1) ? "" : link.substring(index + 1);
				wc.m_menuImg = rs.toString(4);
				wc.m_nProperty = rs.getShortInt(5);
				
				SystemHUB.m_colTree.InsertObject(nUID, nPID, wc);
				
				rs.moveNext();
			}
			
			SystemHUB.m_colTree.BuildTree( null );
		}
		catch(Exception err)
		{
			// Any parse failure is reported through the alert dialog, and the tree keeps whatever rows
			// were inserted before the failure.
			alertMsg = "Parser exception: " + err.getMessage();
			showDialog(SHOW_ALERT_MESSAGE);
		}
	}
}
