/*
 * Encodes bytes to Base64 ASCII bytes without line breaks; each 3-byte group becomes four
 * characters, and a short last group is padded.
 */
package com.talvirex.ENOCoder;

/**
 * Base64 with the standard alphabet and '=' padding.
 */
public class base64 {
	private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

	// one of the 64 characters, picked by the low six bits
	public static byte GET_BASE64_CHAR(int n) {
		return (byte) CHARS.charAt(n & 0x3F);
	}

	public static byte[] encode(byte[] data) {
		// Four output bytes per started group: 4 input bytes make 8.
		byte[] out = new byte[(data.length + 2) / 3 * 4];
		int o = 0;
		for (int i = 0; i < data.length; i += 3) {
			int n = (data[i] & 0xFF) << 16;
			if (i + 1 < data.length)
				n |= (data[i + 1] & 0xFF) << 8;
			if (i + 2 < data.length)
				n |= data[i + 2] & 0xFF;
			out[o++] = GET_BASE64_CHAR(n >> 18);
			out[o++] = GET_BASE64_CHAR(n >> 12);
			// One leftover byte gets two '=', and two leftover bytes get one.
			out[o++] = (i + 1 < data.length) ? GET_BASE64_CHAR(n >> 6) : (byte) '=';
			out[o++] = (i + 2 < data.length) ? GET_BASE64_CHAR(n) : (byte) '=';
		}
		return out;
	}
}
