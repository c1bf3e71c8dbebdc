/*
 * A fixed-point number stored as thousandths, so 305500 prints as "305.500"; sub works directly on
 * the raw ints.
 */
package com.talvirex.quote;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * A quote value held as thousandths in an int.
 */
public class ENOFloat {
	public int m_nValue;

	public ENOFloat() {
		m_nValue = 0;
	}

	public ENOFloat(int value) {
		m_nValue = value;
	}

	public static ENOFloat sub(ENOFloat a, ENOFloat b) {
		return new ENOFloat(a.m_nValue - b.m_nValue);
	}

	public String toString() {
		return BigDecimal.valueOf(m_nValue, 3).toPlainString();
	}

	// large amounts shortened with 万 (10^4) or 亿 (10^8)
	public String toMoney() {
		BigDecimal value = BigDecimal.valueOf(m_nValue, 3);
		// 123456789 is 123456.789, which reaches 10^4 and prints as "12.35万". 1500000000 gives
		// "150.00万". Values below 10000 print in full.
		if (value.abs().compareTo(BigDecimal.valueOf(100000000L)) >= 0)
			return value.movePointLeft(8).setScale(2, RoundingMode.HALF_UP).toPlainString() + "亿";
		if (value.abs().compareTo(BigDecimal.valueOf(10000L)) >= 0)
			return value.movePointLeft(4).setScale(2, RoundingMode.HALF_UP).toPlainString() + "万";
		return toString();
	}
}
