package com.obriNia.android.utils;

import com.talvirex.quote.ENOFloat;

import java.text.DecimalFormat;

/**
 * 数学计算工具类
 * 
 * */
public class MathUtils {
	/**
	 * 方法描述: 格式化数字类型
	 */
	public static String getFormatNum(float _num) {
		// "0.00" always gives two decimals and at least one integer digit, e.g. 0.5 gives "0.50"
		// and 3.14159 gives "3.14". Separators follow the default locale.
		DecimalFormat df = new DecimalFormat("0.00");
		return df.format(_num);
	}

	/**
	 * 方法描述: 格式化Double类型
	 * 
	 * @param _num 要处理的数字
	 * @return 处理后的数字
	 */
	public static String getFormatNum(double _num) {
		DecimalFormat df = new DecimalFormat("0.00");
		return df.format(_num);
	}

	/**
	 * 方法描述: 格式化Float类型封装类
	 */
	public static String getFormatNum(Float _num) {
		DecimalFormat df = new DecimalFormat("0.00");
		// A null argument throws NullPointerException.
		return df.format(_num.floatValue());
	}

	/**
	 * 方法描述: 将int转换成EnoFloat
	 * 
	 * @param value
	 * @return ENOFloat 对象
	 */
	public static ENOFloat int2ENOFloat(int value) {

		ENOFloat rtn = null;

		// Only 999999999 yields a default-constructed ENOFloat. Every other int is wrapped as
		// given.
		if (value != 999999999) {
			rtn = new ENOFloat(value);
		}

		if (rtn == null) {
			rtn = new ENOFloat();
		}

		return rtn;

	}

	// 四舍五入
	public static int rint(float value) {
		// Adds 0.5 and then truncates toward zero: 2.5 gives 3 and 2.4 gives 2, but -1.7 gives -1.
		return (int) (0.5f + value);
	}
}
