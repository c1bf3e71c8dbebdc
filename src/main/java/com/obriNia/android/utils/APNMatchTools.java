/*
 * Strips the suffix that marks a disabled APN: "cmwapmdev" gives "cmwap". Only one suffix is
 * removed, and other names pass through unchanged.
 */
package com.obriNia.android.utils;

/**
 * APN名称处理
 */
public class APNMatchTools {
	/** closeAPN加在APN名称后使其失效的后缀 */
	private static final String DISABLE_SUFFIX = "mdev";

	/**
	 * 去掉失效后缀的APN名称，null时为空串
	 */
	public static String matchAPN(String apn) {
		if (apn == null) {
			return "";
		}
		return apn.endsWith(DISABLE_SUFFIX) ? apn.substring(0, apn.length() - DISABLE_SUFFIX.length()) : apn;
	}
}
