/*
 * Holds app-wide intent and bundle keys, message codes, market codes and lookup tables, plus
 * several non-final static fields (EXTRAS, paddingLeft, STR0–STR2, ROLLINGCONTENT, isExitApp,
 * isSameWin, CANDLEPERIOD) that any class can read and overwrite as shared global state.
 * fieldNames supplies the map keys that CommonParser writes for each parsed quote row. fieldDesc
 * holds the display labels for those keys.
 */
package com.obriNia.android.utils;

/**
 * 常量定义类
 * */
public class Constants {

	public static final int SUCCESS = 1;
	public static final int FAIL = 0;
	public static final int INIT_FACTOR = 1;
	/**
	 * Map key under which CommonParser stores the code joined to the exchange id.
	 */
	public static final String FULL_CODE = "fcode";

	/** 章节标题的id */
	public static final String TITLE_ID = "titId";
	/** 消息id */
	public static final String MSG_ID = "msgId";
	/** 返回数据包 */
	public static final String POST_DATA = "postData";
	public static final String ACCEPT = "Accept";
	public static final String FIDUCIAL = "fiducial";

	public static final String COMPARE_FLG = "compare";
	public static final String MSG_VAL = "msgVal";
	public static final String VALUE = "value";

	public static final String NOT_REG_INFO = "notRegInfo";
	public static final String REQ_CODE = "reqCode";
	public static final String ACT = "act";
	public static final String ARGS = "args";

	public static final String HELP_INFO = "helpInfo";


	/** 交易密码消息 **/
	public static final byte ENCRYPTCODE = 36;
	/** 正常的消息 **/
	public static final byte NORMALCODE = 0;
	/**
	 * ARGB value with full alpha.
	 */
	public static final int BLUE_SELL = 0xFF1E90FF;
	public static final String LOCK = "lock";
	public static final String COLOR = "color";

	/**
	 * Not final, so any class can reassign this key.
	 */
	public static String EXTRAS = "extras";

	/**
	 * Mutable shared value, not a constant.
	 */
	public static int paddingLeft = 0;
	public static final float VSRange = 200.0f;
	public static final float HSRange = 20.0f;
	
	/**
	 * Market codes are kept as strings.
	 */
	public static final String SH_A_MARKET_COD = "1";
	public static final String SH_B_MARKET_COD = "3";
	public static final String SZ_A_MARKET_COD = "0";
	public static final String SZ_B_MARKET_COD = "2";
	
	public static final String STR_ZERO = "0";
	
	public static final String BUYTOREPAY = "buytorepay";
	public static final String STOCKTOREPAY = "stocktorepay";
	public static final String TRADETYPE = "tradetype";
	// 加密解密数组
	 public static final byte[] keyBytes = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
	 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
	/** 判断是否同一窗口 **/
	public static boolean isSameWin = false;
	
	/**
	 * In stockListResultSetParser, fieldDesc[i] labels the value stored under fieldNames[i] for i
	 * from 0 to 9; for example, "代码" at index 9 matches "f9".
	 */
	public static final String[] fieldDesc = { "名称", "现价", "涨幅%", "涨跌", "总手",
			"金额", "今开", "最高", "最低" , "代码"};
	
	/**
	 * Twelve keys; the parsers write f0 to f10, and f11 is not written by them.
	 */
	public static final String[] fieldNames = {"f0" ,"f1", "f2", "f3", "f4", "f5", "f6", "f7",
			"f8", "f9", "f10", "f11"};
	
	public static String STR0 = "";
	public static String STR1 = "";
	public static String STR2 = "";
	public static String ROLLINGCONTENT = "";
	public static boolean isExitApp = false;
	
	/**
	 * Not final, so both the array reference and its elements can be changed at run time.
	 */
	public static int[] CANDLEPERIOD = { 0x0101, 0x0103, 0x0106, 0x010C, 0x0201,
			 0x0301, 0x0401};
	
	
	/**
	 * Each flag is a distinct single bit, so flags can be combined with | and tested with &.
	 */
	public static final short EWebCol_CTLogon = 0x2000;//自断
	public static final short  EWebCol_CTLogin = 0x1000;//主断
	
	public static final short EWebCol_CActive = 0x0100;//客户激活
	public static final short EWebCol_Active = 0x0010;//且激活过的
	public static final short EWebCol_Hidden = 0x0001;//隐藏
	
	
}
