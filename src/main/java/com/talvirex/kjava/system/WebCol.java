/*
 * Holds one column's names, page parameter, property and menu image. toString joins the page name
 * and the column name.
 */
package com.talvirex.kjava.system;

public class WebCol
{
	public String m_strWCName;
	public String m_strPageName;
	public String m_strPageParam;
	public int m_nProperty;
	public String m_menuImg;
	@Override
	public String toString() {
		return "pagename="+m_strPageName+"colname="+m_strWCName;
	}
}
