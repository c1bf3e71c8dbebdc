/*
 * Converts between little-endian bytes and numbers, and between strings and byte buffers, and
 * edits '&'-separated key=value request strings. The readers and writers take an offset into the
 * caller's buffer and touch only the bytes they need.
 */
package com.talvirex.utils;

import java.security.MessageDigest;
import java.util.Vector;

/**
 * Byte, string and request-text helpers. Integers are little-endian.
 */
public final class ENOUtils {
	public static String str2MD5(String src) {
		try {
			// The 16-byte digest becomes 32 lowercase hex digits; any failure returns "".
			byte[] digest = MessageDigest.getInstance("MD5").digest(src.getBytes("UTF-8"));
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < digest.length; i++) {
				sb.append(Integer.toHexString((digest[i] & 0xFF) | 0x100).substring(1));
			}
			return sb.toString();
		} catch (Exception e) {
			return "";
		}
	}

	// ASCII text up to the first NUL
	public static String bytes2Ascstr(byte[] data) {
		return bytes2Ascstr(data, 0, data.length);
	}

	public static String bytes2Ascstr(byte[] data, int off, int len) {
		int end = off;
		while (end < off + len && data[end] != 0)
			end++;
		char[] chars = new char[end - off];
		// Each byte maps to the char with the same value 0-255, so no charset is applied.
		for (int i = off; i < end; i++)
			chars[i - off] = (char) (data[i] & 0xFF);
		return new String(chars);
	}

	// UTF-16LE text up to the first NUL char; len counts bytes
	public static String bytes2Unistr(byte[] data, int off, int len) {
		StringBuffer sb = new StringBuffer();
		// An odd last byte is ignored, since each char needs two bytes.
		for (int i = off; i + 1 < off + len; i += 2) {
			char c = (char) ((data[i] & 0xFF) | ((data[i + 1] & 0xFF) << 8));
			if (c == 0)
				break;
			sb.append(c);
		}
		return sb.toString();
	}

	public static byte[] ascstr2Bytes(String str) {
		byte[] data = new byte[str.length()];
		// Keeps only the low 8 bits of each char.
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) str.charAt(i);
		return data;
	}

	public static short bytes2Short(byte[] data, int off) {
		// Bytes 0x34, 0x12 read as 0x1234.
		return (short) ((data[off] & 0xFF) | ((data[off + 1] & 0xFF) << 8));
	}

	public static int bytes2Integer(byte[] data, int off) {
		return (data[off] & 0xFF) | ((data[off + 1] & 0xFF) << 8)
				| ((data[off + 2] & 0xFF) << 16) | ((data[off + 3] & 0xFF) << 24);
	}

	public static long bytes2Long(byte[] data, int off) {
		// Masking the low half stops its sign from filling the high 32 bits.
		return (bytes2Integer(data, off) & 0xFFFFFFFFL)
				| ((long) bytes2Integer(data, off + 4) << 32);
	}

	public static void short2Bytes(byte[] data, int off, short value) {
		data[off] = (byte) value;
		data[off + 1] = (byte) (value >> 8);
	}

	public static void integer2Bytes(byte[] data, int off, int value) {
		for (int i = 0; i < 4; i++)
			data[off + i] = (byte) (value >> (8 * i));
	}

	// splits on every occurrence of separator, keeping empty pieces
	public static String[] split(String text, String separator) {
		Vector<String> parts = new Vector<String>();
		int from = 0;
		int to;
		// "a&&b" gives "a", "", "b"; text without the separator gives one piece, the whole text.
		while ((to = text.indexOf(separator, from)) != -1) {
			parts.addElement(text.substring(from, to));
			from = to + separator.length();
		}
		parts.addElement(text.substring(from));
		String[] rtn = new String[parts.size()];
		parts.copyInto(rtn);
		return rtn;
	}

	// the value of name in "a=1&b=2", null when absent
	public static String getURLParam(String query, String name) {
		if (query == null)
			return null;
		String[] tokens = split(query, "&");
		for (int i = 0; i < tokens.length; i++) {
			// Tokens without '=' are skipped, the value keeps any later '=', and the first match
			// wins.
			int eq = tokens[i].indexOf('=');
			if (eq != -1 && tokens[i].substring(0, eq).equals(name))
				return tokens[i].substring(eq + 1);
		}
		return null;
	}

	// sets name to value in "a=1&b=2", appending it when absent
	public static String replaceParam(String query, String name, String value) {
		String[] tokens = split(query, "&");
		StringBuffer sb = new StringBuffer();
		boolean found = false;
		for (int i = 0; i < tokens.length; i++) {
			if (i > 0)
				sb.append('&');
			// Every token starting with name= is replaced, not just the first; a bare name without
			// '=' does not match.
			if (tokens[i].startsWith(name + "=")) {
				sb.append(name).append('=').append(value);
				found = true;
			} else {
				sb.append(tokens[i]);
			}
		}
		if (!found)
			sb.append('&').append(name).append('=').append(value);
		return sb.toString();
	}
}
