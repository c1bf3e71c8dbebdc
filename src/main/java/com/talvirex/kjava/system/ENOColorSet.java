/*
 * Maps named color roles to slots of a 45-entry int table and reads them back. The constants are
 * indexes into m_arrayColor, not color values, so any code that fills the table must write to the
 * same indexes that getColor reads.
 */
package com.talvirex.kjava.system;

public class ENOColorSet {

	public static final int _TITLE_BG_COLOR = 0; 	// 标题底色
	public static final int _TITLE_FG_COLOR = 1; 	// 标题上的字
	public static final int _FRAME_BG_COLOR = 2; 	// 屏幕底色
	public static final int _MSGBOX_BG_COLOR = 3; 	// 信息盒底色
	
	public static final int _FONT_COLOR = 6; 		// 正常字体
	public static final int _TABLE_FIELD_COLOR = 7; // 表格属性字段颜色

	public static final int _HQ_BG_COLOR = 13;
	public static final int _HQ_GRID_COLOR = 12;
	public static final int _HQ_FONT_COLOR = 14;
	public static final int _HQ_UP_COLOR = 15;
	public static final int _HQ_DOWN_COLOR = 16;
	public static final int _HQ_EQ_COLOR = 17;
	public static final int _HQ_CURSOR_COLOR = 20;
	public static final int _HQ_TIME_COLOR = 21;
	public static final int _HQBOX_FONT_COLOR = 23;
	public static final int _HQBOX_BG_COLOR = 22;

	public static final int _HQ_FSLINE_COLOR = 27;
	public static final int _HQ_JX_COLOR = 26;
	public static final int _HQ_DJ_COLOR = 29;
	public static final int _HQ_CJL_COLOR = 28;
		
	public static final int _HQ_KXUP_COLOR = 31;
	public static final int _HQ_KXDOWN_COLOR = 32;

	public static final int _HQ_TECH_1_COLOR = 33;
	public static final int _HQ_TECH_2_COLOR = 34;
	public static final int _HQ_TECH_3_COLOR = 35;
	
	public static final int _HQ_5JX_COLOR = 36;
	public static final int _HQ_10JX_COLOR = 37;
	public static final int _HQ_20JX_COLOR = 38;
	
	//几个交易单独处理颜色。
	public static final int _JY_UP_COLOR = 41;
	public static final int _JY_DOWN_COLOR = 42;
	public static final int _JY_EQ_COLOR = 43;

	/**
	 * Every entry is 0 until written. The largest index constant, 43, fits in the 45 slots.
	 */
	protected int m_arrayColor[] = new int[45];

	/**
	 * Returns 0 when the table is null or nType is past its end, e.g. getColor(50). nType must not
	 * be negative, because a negative index reaches the array access and throws.
	 */
	public final int getColor(int nType) {
		int nRtn = 0;
		if (m_arrayColor != null && nType < m_arrayColor.length) {
			nRtn = m_arrayColor[nType];
		}
		return nRtn;
	}

}
