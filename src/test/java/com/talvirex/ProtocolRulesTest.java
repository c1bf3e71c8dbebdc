/*
 * Checks the client's wire decoding against hand-built inputs. set and concat lay out record-set
 * bytes, which go to TCRS.buildMRS to test error sets, several sets in one reply, every field
 * type, row walking, and the refusal of truncated or malformed input. replies feeds canned HTTP
 * text to ENOHttpVSocketConn.getResponse, and an ENONetConnection subclass records the address of
 * each connect. ENOUtils' conversions are checked on small known values.
 */
package com.talvirex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.talvirex.kjava.net.ENOHttpVSocketConn;
import com.talvirex.kjava.net.ENONetConnection;
import com.talvirex.utils.ENOUtils;
import com.talvirex.utils.TCRS;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ProtocolRulesTest {
	/** A record set as PROTOCOL.md lays it out; columns are "name:type", values row by row. */
	public static byte[] set(String info, String columns, Object... values) {
		String[] cols = columns.split(",");
		int[] types = new int[cols.length];
		// The 8192-byte buffer bounds a set; anything larger throws BufferOverflowException.
		ByteBuffer b = ByteBuffer.allocate(8192).order(ByteOrder.LITTLE_ENDIAN);
		ByteArrayOutputStream dyn = new ByteArrayOutputStream();
		b.put(Arrays.copyOf(info.getBytes(), 16)).putInt(cols.length);
		for (int i = 0; i < cols.length; i++) {
			types[i] = Integer.parseInt(cols[i].split(":")[1]);
			// Width per type: 1 takes 1 byte, 3 takes 2, 4 or any type above 101 takes 4, and
			// every other type takes 8.
			int width = types[i] == 1 ? 1 : types[i] == 3 ? 2 : types[i] == 4 || types[i] > 101 ? 4 : 8;
			b.put(Arrays.copyOf(cols[i].split(":")[0].getBytes(), 16)).putInt(types[i]).putInt(width).putInt(0);
			b.put(new byte[32]);
		}
		// The row count is values.length / cols.length, rounded down.
		b.putInt(values.length / cols.length);
		for (int i = 0; i < values.length; i++) {
			Object v = values[i];
			int type = types[i % cols.length];
			if (type == 1) b.put(((Number) v).byteValue());
			else if (type == 3) b.putShort(((Number) v).shortValue());
			else if (type == 5) b.putLong(((Number) v).longValue());
			else if (type == 9 || type == 101 || type == 14) {
				byte[] d = type == 14 ? (byte[]) v : type == 101 ? ((String) v).getBytes(StandardCharsets.UTF_16LE)
						: (v + "\0").getBytes(StandardCharsets.US_ASCII);
				b.putInt(dyn.size()).putInt(d.length);
				dyn.writeBytes(d);
			} else b.putInt(((Number) v).intValue());
		}
		b.putInt(dyn.size()).put(dyn.toByteArray());
		// Only the written part of the buffer is returned.
		return Arrays.copyOf(b.array(), b.position());
	}

	public static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] p : parts) out.writeBytes(p);
		return out.toByteArray();
	}

	// TCRS: an error set, then several sets in one reply, each read by name
	@Test
	public void errorAndSeveralSetsInOneReply() {
		TCRS[] rs = TCRS.buildMRS(concat(set("error", "error:101", "密码错误"),
				set("sys.menu", "uid:4,name:101,link:9", 7, "买入", "jsxj_mr?a=1", 8, "卖出", "jsxj_mc"),
				set("sys.conf", "key:9", "v")), 0);
		assertEquals(3, rs.length);
		assertTrue(rs[0].IsError());
		assertEquals("密码错误", rs[0].getErrMsg());
		assertFalse(rs[1].IsError());
		assertEquals("sys.menu", rs[1].getRecordInfo());
		rs[1].moveTo(1);
		assertEquals(8, rs[1].getInt("uid"));
		assertEquals("卖出", rs[1].getUniString("name"));
		assertEquals("jsxj_mc", rs[1].getString("link"));
		// A missing column reads as "" for strings and -1 for ints.
		assertEquals("", rs[1].getString("absent"));
		assertEquals(-1, rs[1].getInt("absent"));
		rs[2].moveTo(0);
		assertEquals("v", rs[2].toString("key"));
	}

	// TCRS: every field type, variable-length fields 9/101/14 in the dyn area, rows walked with IsEof/moveNext
	@Test
	public void fieldTypesAndRows() {
		TCRS rs = TCRS.buildMRS(set("q", "b:1,s:3,i:4,l:5,f:102,m:103,x:14,a:9,u:101,e:9",
				-2, -300, -70000, 1L << 40, 12345, 123456789, new byte[] { 1, 2, 3 }, "00700", "腾讯", "",
				9, 1, 2, 3L, -500, 2000, new byte[0], "X", "", "end"), 0)[0];
		List<String> rows = new ArrayList<>();
		while (!rs.IsEof()) {
			StringBuilder row = new StringBuilder();
			for (int i = 0; i < rs.getFields(); i++) row.append(rs.toString(i)).append('|');
			rows.add(row.toString());
			rs.moveNext();
		}
		// Type 102 prints thousandths (12345 → 12.345, -500 → -0.500). Type 103 does the same
		// (2000 → 2.000) but shows the large value in 万 (123456789 → 12.35万). Type 14 and an empty
		// 101 print nothing.
		assertEquals(Arrays.asList("-2|-300|-70000|1099511627776|12.345|12.35万||00700|腾讯||",
				"9|1|2|3|-0.500|2.000||X||end|"), rows);
		// A set with no rows is at its end from the start.
		assertTrue(TCRS.buildMRS(set("q", "a:9"), 0)[0].IsEof());
	}

	// TCRS: truncated, malformed and out-of-range sets are refused or read as empty
	@Test
	public void truncatedOrMalformedSets() {
		byte[] good = set("rs", "a:9", "abc");
		// Dropping the last byte loses the whole reply.
		assertEquals(0, TCRS.buildMRS(Arrays.copyOf(good, good.length - 1), 0).length);
		// A complete set followed by a cut-off one yields only the complete one.
		assertEquals(1, TCRS.buildMRS(concat(good, Arrays.copyOf(good, 30)), 0).length);
		byte[] bad = good.clone();
		// A column count (at offset 16) of 100000 or -1 refuses the set.
		ENOUtils.integer2Bytes(bad, 16, 100000);
		assertEquals(0, TCRS.buildMRS(bad, 0).length);
		ENOUtils.integer2Bytes(bad, 16, -1);
		assertEquals(0, TCRS.buildMRS(bad, 0).length);
		bad = good.clone();
		// A row count (at offset 80) of 5, with data for only one row, refuses the set.
		ENOUtils.integer2Bytes(bad, 80, 5);
		assertEquals(0, TCRS.buildMRS(bad, 0).length);
		bad = good.clone();
		// A dyn offset (at 84) of 999, beyond the 4-byte dyn area, keeps the set but reads the
		// value as "".
		ENOUtils.integer2Bytes(bad, 84, 999);
		TCRS rs = TCRS.buildMRS(bad, 0)[0];
		rs.moveTo(0);
		assertEquals("", rs.getString("a"));
	}

	// TCRS: appending an empty set, which addRecords positions on row 0, adds no rows
	@Test
	public void appendEmptySet() {
		TCRS rs = TCRS.buildMRS(set("q", "a:9", "x"), 0)[0];
		assertTrue(rs.addRecords(TCRS.buildMRS(set("q", "a:9"), 0)[0], false));
		assertEquals(1, rs.getRecords());
		rs.moveTo(0);
		assertEquals("x", rs.getString("a"));
	}

	/** A socket connection whose kept-alive socket has these raw replies waiting. */
	private static ENOHttpVSocketConn replies(String raw) {
		// The initializer replaces m_is, so getResponse reads the canned text, and successive
		// replies come from one stream in order.
		return new ENOHttpVSocketConn("127.0.0.1", 8002) {
			{
				m_is = new DataInputStream(new ByteArrayInputStream(raw.getBytes(StandardCharsets.US_ASCII)));
			}
		};
	}

	// socket transport: a packed ETag sets the flags; each reply, chunked or sized, empty or not,
	// is read by its own headers
	@Test
	public void socketReplies() {
		ENOHttpVSocketConn conn = replies("HTTP/1.1 200 OK\r\nContent-Length: 2\r\nETag: 0700\r\n\r\nok");
		assertEquals("ok", new String(conn.getResponse()));
		// The packed ETag "0700" gives ENOFlag 0 and ENOPackage 7.
		assertEquals("0 7", conn.ENOFlag + " " + conn.ENOPackage);
		String chunked = "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\nETag: 0,2,0,0\r\n\r\n2\r\nab\r\n0\r\n\r\n";
		conn = replies("HTTP/1.1 200 OK\r\nContent-Length: 2\r\nETag: 0,1,1,1\r\n\r\nok" + chunked
				+ "HTTP/1.1 200 OK\r\nContent-Length: 0\r\nETag: 0,3,0,0\r\n\r\n"
				+ "HTTP/1.1 200 OK\r\nContent-Length: 2\r\nETag: 0,4,0,0\r\n\r\nok");
		assertEquals("ok", new String(conn.getResponse()));
		// The chunked body "2\r\nab\r\n0\r\n\r\n" reads as "ab", and its ETag 0,2,0,0 sets package
		// 2 with no compression or encryption.
		assertEquals("ab", new String(conn.getResponse()));
		assertEquals("2 0 0", conn.ENOPackage + " " + conn.Compress + " " + conn.Encrypt);
		// Content-Length 0 yields an empty array rather than null, and the next reply still reads
		// correctly.
		assertArrayEquals(new byte[0], conn.getResponse());
		assertArrayEquals("ok".getBytes(), conn.getResponse());
	}

	// transport: a failed connect leaves the address as it was, so the retry asks for the same path
	@Test
	public void retryAfterFailedConnect() {
		List<String> dialled = new ArrayList<>();
		ENONetConnection conn = new ENONetConnection("http://127.0.0.1:8002", 8002) {
			// Records m_addr before each attempt; both calls must dial the same ".../q", so the
			// path is not appended a second time.
			public boolean connect() {
				dialled.add(m_addr);
				return super.connect();
			}
		};
		conn.getData("q", null);
		conn.getData("q", null);
		assertEquals(List.of("http://127.0.0.1:8002/q", "http://127.0.0.1:8002/q"), dialled);
	}

	// ENOUtils: little-endian round trips, strings stopping at NUL, request-text params
	@Test
	public void enoUtilsConversions() {
		byte[] b = new byte[8];
		ENOUtils.integer2Bytes(b, 0, 0x12345678);
		// 0x12345678 is written low byte first: 78 56 34 12.
		assertArrayEquals(new byte[] { 0x78, 0x56, 0x34, 0x12 }, Arrays.copyOf(b, 4));
		ENOUtils.integer2Bytes(b, 0, -1);
		ENOUtils.integer2Bytes(b, 4, 1);
		// The bytes FF FF FF FF 01 00 00 00 read as a long give 0x1FFFFFFFF; the first four read
		// as an int give -1.
		assertEquals(0x1FFFFFFFFL, ENOUtils.bytes2Long(b, 0));
		assertEquals(-1, ENOUtils.bytes2Integer(b, 0));
		ENOUtils.short2Bytes(b, 2, (short) -3);
		assertEquals(-3, ENOUtils.bytes2Short(b, 2));
		// ASCII reads stop at the first NUL; the offset form reads length bytes starting at
		// offset.
		assertEquals("ab", ENOUtils.bytes2Ascstr(new byte[] { 'a', 'b', 0, 'c' }));
		assertEquals("b", ENOUtils.bytes2Ascstr(new byte[] { 'a', 'b', 'c' }, 1, 1));
		byte[] uni = "中文\0x".getBytes(StandardCharsets.UTF_16LE);
		assertEquals("中文", ENOUtils.bytes2Unistr(uni, 0, uni.length));
		// UTF-16LE reads stop at the NUL character, and 3 bytes yield only the one whole
		// character.
		assertEquals("中", ENOUtils.bytes2Unistr(uni, 0, 3));
		assertArrayEquals("k=v".getBytes(), ENOUtils.ascstr2Bytes("k=v"));
		// split keeps empty pieces, including a trailing one.
		assertArrayEquals(new String[] { "a", "", "b", "" }, ENOUtils.split("a&&b&", "&"));
		// A value may contain '='; an empty value gives "", and a missing name or null text gives
		// null.
		assertEquals("x=y", ENOUtils.getURLParam("a=1&b=x=y&c=", "b"));
		assertEquals("", ENOUtils.getURLParam("a=1&b=x=y&c=", "c"));
		assertNull(ENOUtils.getURLParam("a=1", "d"));
		assertNull(ENOUtils.getURLParam(null, "a"));
		assertEquals("m=1&TC_SESSION={b}&x=2", ENOUtils.replaceParam("m=1&TC_SESSION={a}&x=2", "TC_SESSION", "{b}"));
		// Names are matched whole, so "a" does not match "ab" and is appended as a new parameter.
		assertEquals("ab=1&a=9", ENOUtils.replaceParam("ab=1", "a", "9"));
		// This is the MD5 of "abc" in lowercase hex.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", ENOUtils.str2MD5("abc"));
	}
}
