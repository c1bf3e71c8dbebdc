/*
 * Turns bytes into hex text; or-ing in 0x100 and dropping the first digit keeps leading zeros, so
 * 0x0a gives "0a".
 */
package com.talvirex.ENOCoder;

public class Hex {
	// lowercase hex digits, two per byte
	public static String encode(byte[] data) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < data.length; i++)
			sb.append(Integer.toHexString((data[i] & 0xFF) | 0x100).substring(1));
		return sb.toString();
	}
}
