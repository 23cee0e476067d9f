package com.talvirex.kjava.system;

/** One menu column: display name, page name and parameters, icon and property flags. */
public class WebCol {
	public String m_strWCName = "";
	public String m_strPageName = "";
	public String m_strPageParam = "";
	public String m_menuImg = "";
	public int m_nProperty;
}
