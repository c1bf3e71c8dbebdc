/*
 * Stateless helpers for request strings, input checks, stock code padding and price stepping.
 * NumInterval picks the step for a price, and changeValByInterval applies a step to an input
 * field.
 */
package com.obriNia.android.utils;

import android.widget.EditText;

import com.obriNia.android.system.SystemHUB;

import java.math.BigDecimal;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;

/**
 * 通用工具类
 */
public class Utils {
	/** 港股价位表：价格上限及其最小变动单位 */
	private static final double[] PRICE_LIMITS = { 0.25, 0.5, 10, 20, 100, 200, 500, 1000, 2000, 5000 };
	/**
	 * There are eleven steps for ten limits; the last step serves prices at or above the top
	 * limit.
	 */
	private static final String[] PRICE_STEPS = { "0.001", "0.005", "0.01", "0.02", "0.05", "0.1", "0.2", "0.5", "1", "2", "5" };

	/**
	 * 生成功能号请求串
	 */
	public static String genReqStr(int mainFunc, int subFunc) {
		// (3505, 2) gives "tc_mfuncno=3505&tc_sfuncno=2".
		return "tc_mfuncno=" + mainFunc + "&tc_sfuncno=" + subFunc;
	}

	/**
	 * 每个字符都是字母或数字（空串也算）
	 */
	public static boolean isAlphabeticOrNumberic(String str) {
		return str != null && str.matches("[A-Za-z0-9]*");
	}

	public static boolean isNumeric(String str) {
		return str != null && str.matches("[0-9]+");
	}

	/**
	 * 代码左补零至港股代码长度
	 */
	public static String autoFill(String code) {
		StringBuilder sb = new StringBuilder(code);
		// Codes already at the length or longer come back unchanged.
		while (sb.length() < SystemHUB.HKSTOCK_LEN) {
			sb.insert(0, '0');
		}
		return sb.toString();
	}

	/**
	 * 按港股价位表取价格的最小变动单位，价格不是数字时为"0"
	 */
	public static String NumInterval(String price) {
		double val;
		try {
			val = Double.parseDouble(price);
		} catch (Exception e) {
			return "0";
		}
		int i = 0;
		// Counts the limits the price reaches: 9.99 reaches only 0.25 and 0.5, giving index 2,
		// "0.01". At 5000 or above the index reaches 10, giving "5".
		while (i < PRICE_LIMITS.length && val >= PRICE_LIMITS[i]) {
			i++;
		}
		return PRICE_STEPS[i];
	}

	/**
	 * 输入框中的数值按方向增减一个变动单位，不低于零
	 */
	public static void changeValByInterval(EditText edit, int direction, String interval) {
		BigDecimal val;
		try {
			// BigDecimal keeps the sum exact: "1.20" plus 0.05 gives 1.25. Text or an interval
			// that does not parse leaves the field untouched.
			val = new BigDecimal(edit.getText().toString().trim())
					.add(new BigDecimal(interval).multiply(BigDecimal.valueOf(direction)));
		} catch (Exception e) {
			return;
		}
		// 0.005 minus 0.01 gives -0.005, which is clamped to 0.
		if (val.signum() < 0) {
			val = BigDecimal.ZERO;
		}
		edit.setText(val.toPlainString());
	}

	/**
	 * 是否为真实存在的yyyyMMdd日期
	 */
	public static boolean checkDate(String date) {
		if (date == null || !date.matches("[0-9]{8}")) {
			return false;
		}
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
		format.setLenient(false);
		ParsePosition pos = new ParsePosition(0);
		// Non-lenient parsing rejects 20230229 and month 13; comparing the index with the length
		// requires the whole string to be consumed.
		return format.parse(date, pos) != null && pos.getIndex() == date.length();
	}

	/**
	 * 根据等待应答的毫秒数计算读取应答体的超时：两倍等待时间，限于10秒至80秒
	 */
	public static int calculateTimeOutVal(int waitMillis) {
		// 3000 ms gives 10000, 20000 gives 40000 and 50000 gives 80000.
		return Math.max(10000, Math.min(80000, waitMillis * 2));
	}
}
