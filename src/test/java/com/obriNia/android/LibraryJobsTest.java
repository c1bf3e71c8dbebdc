/*
 * Robolectric checks that drive the app's own classes. They cover favourite codes and their
 * toasts, traffic counting, parsing quote record sets into coloured display strings and the packet
 * codec. They also cover token seed storage, file logging, APN switching against a fake carrier
 * provider and the Utils rules. Several tests call StubRun.prepare first and use StubRun.until to
 * wait for work that finishes later. Expected values are compared as plain strings, so a failure
 * shows exactly what changed.
 */
package com.obriNia.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;

import com.obriNia.android.datatype.StkValPac;
import com.obriNia.android.system.LogTOFile;
import com.obriNia.android.system.SysParameter;
import com.obriNia.android.system.SystemHUB;
import com.obriNia.android.ui.GuosenLogon;
import com.obriNia.android.utils.MathUtils;
import com.obriNia.android.utils.Utils;
import com.obriNia.android.utils.parser.CommonParser;
import com.talvirex.ProtocolRulesTest;
import com.talvirex.kjava.system.ENODataEncoder;
import com.talvirex.protocol.ENOCoder;
import com.talvirex.utils.TCRS;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class LibraryJobsTest {
	/**
	 * The Robolectric application serves as the Context and as the source for resources and
	 * started activities.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	// favourite codes stored, with the duplicate and missing-code toasts
	@Test
	public void favouriteCodes() {
		SystemHUB.addStockCode("00001", app);
		SystemHUB.addStockCode("00002", app);
		// Only the latest toast is checked, so this one belongs to adding 00002.
		assertEquals(app.getString(R.string.stock_add_success), ShadowToast.getTextOfLatestToast());
		// endsWith allows for codes stored before these in the comma-separated list.
		assertTrue(SystemHUB.readSelectedStock(app).endsWith(",00001,00002"));
		SystemHUB.addStockCode("00001", app);
		// Adding a code already present is refused with its own toast.
		assertEquals(app.getString(R.string.exist_stock_code), ShadowToast.getTextOfLatestToast());
		SystemHUB.delStockCode("00001", app);
		assertEquals(app.getString(R.string.stock_del_success), ShadowToast.getTextOfLatestToast());
		assertTrue(SystemHUB.readSelectedStock(app).endsWith(",00002"));
		// The deleted code must be gone from the list, not just moved.
		assertFalse(SystemHUB.readSelectedStock(app).contains("00001"));
		SystemHUB.delStockCode("00009", app);
		// Deleting a code that is not there reports that it does not exist.
		assertEquals(app.getString(R.string.stock_code_not_exsit), ShadowToast.getTextOfLatestToast());
	}

	// reFlux zeroes and stamps; setFlux and each real request add their bytes to setting 21
	@Test
	public void trafficCount() {
		StubRun.prepare();
		SysParameter param = SystemHUB.getParameter();
		// A nonzero count is stored first so the reset can be seen.
		param.saveRecord(SysParameter.FLUX, "777");
		assertTrue(SystemHUB.reFlux());
		// The stamp must have the form yyyy-MM-dd HH:mm.
		assertTrue(param.getRecord(SysParameter.REFLUX_DATE).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
		SystemHUB.setFlux(100);
		// Reading 100 rather than 877 shows that reFlux zeroed the count before setFlux added to
		// it.
		assertEquals("100", param.getRecord(SysParameter.FLUX));
		Robolectric.buildActivity(GuosenLogon.class).setup();
		// Waits until the logon screen has started another activity before reading the count.
		assertTrue(StubRun.until(() -> shadowOf(app).peekNextStartedActivity() != null));
		// Over 400 means the requests added more than 300 bytes on top of the 100 set above.
		assertTrue(Integer.parseInt(param.getRecord(SysParameter.FLUX)) > 400);
	}

	// quote record set -> maps of display values, rise red / fall green (swapped for hk)
	@Test
	public void quoteListParsing() {
		// Prices are in thousandths: close 300000 is 300.000 and now 305500 is 305.500.
		TCRS rs = TCRS.buildMRS(ProtocolRulesTest.set("hq", "code:9,name:101,close:102,open:102,high:102,low:102,"
				+ "now:102,vol:103,amount:103,rate:102,c10:102,c11:102,exchid:3",
				"00700", "腾讯", 300000, 301000, 310000, 299000, 305500, 123456789, 1500000000, 1833, 0, 0, 2,
				"00005", "汇丰", 1000, 0, 0, 0, 0, 0, 250, 0, 5, 5, 2), 0)[0];
		List<Map<String, StkValPac>> rows = CommonParser.stockListResultSetParser(rs);
		// In the first row, 5.500 is 305.500 minus the close 300.000. 12.35万 and 150.00万 are
		// 123456789 and 1500000000 thousandths shortened by the 万 rule. Prices above the close are
		// red, and the low 299.000 below it is green. The fcode value is the code, a dot and
		// exchid 2.
		assertEquals("腾讯:bbbbbb 305.500:ff0000 1.833:ff0000 5.500:ff0000 12.35万:bbbbbb 150.00万:bbbbbb "
				+ "301.000:ff0000 310.000:ff0000 299.000:ff00 00700:bbbbbb 00700.2:bbbbbb", show(rows.get(0)));
		// The second row has open, high, low and now all 0, and several of its fields show as "--"
		// in grey.
		assertEquals("汇丰:bbbbbb --:bbbbbb 0.250:ff0000 --:bbbbbb 0.000:bbbbbb 0.250:bbbbbb "
				+ "--:bbbbbb --:bbbbbb --:bbbbbb 00005:bbbbbb 00005.2:bbbbbb", show(rows.get(1)));
		// Asked for StkValPac.HK, the first row's f1 gives Color.GREEN, matching the swapped hk
		// colours.
		assertEquals(Color.GREEN, rows.get(0).get("f1").getValColor(StkValPac.HK));
		// The foreign rows carry ready-made strings: empty ones show as "--", and the expected
		// colours make -0.5 and -2 green and 3 red.
		rs = TCRS.buildMRS(ProtocolRulesTest.set("hq", "a:9,b:9,c:9,d:9,e:9,f:9,g:9,h:9,i:9,j:9,k:9",
				"TENCENT", "305.5", "", "-0.5", "", "12000", "301", "-2", "3", "", "HK"), 0)[0];
		Map<String, StkValPac> foreign = CommonParser.foreignStockListResultSetParser(rs).get(0);
		assertEquals("TENCENT:bbbbbb 305.5:ff00 --:bbbbbb -0.5:ff00 --:bbbbbb 12000:bbbbbb 301:bbbbbb -2:ff00 "
				+ "3:ff0000 --:bbbbbb HK:bbbbbb", show(foreign));
		assertEquals("0.000", MathUtils.int2ENOFloat(999999999).toString());
		assertEquals("1.500", MathUtils.int2ENOFloat(1500).toString());
		// rint rounds 2.5 up to 3, unlike Math.rint, which gives the even 2.
		assertEquals(3, MathUtils.rint(2.5f));
	}

	private static String show(Map<String, StkValPac> row) {
		// Sorting by field number gives a fixed order whatever order the map iterates in. Masking
		// to 24 bits drops alpha, so red prints as "ff0000", green as "ff00" and grey as "bbbbbb".
		return row.entrySet().stream().sorted(Comparator.comparingInt(e -> order(e.getKey())))
				.map(e -> e.getValue().strVal + ":" + Integer.toHexString(e.getValue().getValColor() & 0xFFFFFF))
				.collect(Collectors.joining(" "));
	}

	private static int order(String key) {
		// fcode sorts last; other keys are "f" plus a number, so "f10" gives 10.
		return key.equals("fcode") ? 99 : Integer.parseInt(key.substring(1));
	}

	// Encode -> a packet found in a stream by checkReceived -> Decode gives the data back; bad checksum refused
	@Test
	public void packetCodec() throws Exception {
		SystemHUB.getKey();
		ENOCoder coder = new ENOCoder(ENOCoder.TERMTYPE_KJAVA, (short) 0x0100, new ENODataEncoder());
		coder.setCompressMode((byte) 1);
		coder.setEncryptMode((byte) 36);
		byte[] packet = coder.Encode((short) 3505, (short) 2, (short) 0, (short) 0, () -> "Instrument=00001&ClntCode=10000001");
		byte[] noise = { 1, -1, -1, -1, -1, -1, -1 };
		// The stream holds 7 noise bytes, one whole packet, and then the packet's first 40 bytes
		// as an unfinished second packet.
		byte[] stream = ProtocolRulesTest.concat(noise, packet, Arrays.copyOf(packet, 40));
		byte[] found = coder.checkReceived(stream, stream.length);
		// checkReceived skips the noise and returns the first packet without its first 5 bytes.
		assertArrayEquals(Arrays.copyOfRange(packet, 5, packet.length), found);
		// The consumed length covers the noise and the first packet only, leaving the partial
		// packet for later.
		assertEquals(noise.length + packet.length, coder.checkReceivedLen(stream, stream.length));
		assertEquals("Instrument=00001&ClntCode=10000001", new String(coder.Decode(found)));
		assertEquals(3505, coder.getRecvMainFunc());
		// A packet one byte short is not complete yet, so nothing comes back.
		assertNull(coder.checkReceived(Arrays.copyOf(packet, packet.length - 1), packet.length - 1));
		// Flipping the last bit must make Decode throw with the message checked below.
		found[found.length - 1] ^= 1;
		try {
			coder.Decode(found);
			fail();
		} catch (Exception e) {
			assertEquals("数据接收不全!", e.getMessage());
		}
	}

	// token seeds stored under an account list, found by one account, factor updated, re-seeded, deleted
	@Test
	public void tokenSeeds() {
		StubRun.prepare();
		SysParameter param = SystemHUB.getParameter();
		// One seed row is stored for a comma-separated list of two accounts.
		assertTrue(param.saveAccountSeed("10000001,10000002", "10000001", new byte[] { 1, 2 }));
		Cursor c = param.getAccSeedFactor("10000002");
		// Looking up the second account finds the row. Column 0 holds the stored account, column 1
		// the seed and column 2 the factor, which starts at 1.
		assertEquals("10000001", c.getString(0));
		assertArrayEquals(new byte[] { 1, 2 }, c.getBlob(1));
		assertEquals(1, c.getInt(2));
		assertTrue(param.updateAccountFactor("10000002", 5));
		// A factor set through one account is read back through the other.
		assertEquals(5, param.getAccSeedFactor("10000001").getInt(2));
		assertTrue(param.saveAccountSeed("10000001,10000002", "10000001", new byte[] { 3 }));
		c = param.getAccSeedFactor("10000001");
		// Saving again replaces the row: there is still one, with the new seed and the factor back
		// at 1.
		assertEquals(1, c.getCount());
		assertArrayEquals(new byte[] { 3 }, c.getBlob(1));
		assertEquals(1, c.getInt(2));
		assertTrue(param.delDynCodRecordByAccount("10000002"));
		// Deleting by one account removes the row for both; a second delete finds nothing and
		// returns false.
		assertNull(param.getAccSeedFactor("10000001"));
		assertFalse(param.delDynCodRecordByAccount("10000002"));
	}

	// log lines land in pushLog<n>.txt on external storage, 200 a file
	@Test
	public void logToFile() throws Exception {
		File dir = Environment.getExternalStorageDirectory();
		dir.mkdirs();
		// The new log is expected to be numbered by the count of files already in the directory.
		int n = dir.list().length;
		for (int i = 0; i <= 200; i++)
			LogTOFile.instance().log("line " + i);
		File first = new File(dir, "pushLog" + n + ".txt");
		File next = new File(dir, "pushLog" + (n + 1) + ".txt");
		// Once the second file has content, all lines are written and both files can be read.
		assertTrue(StubRun.until(() -> next.length() > 0));
		List<String> lines = Files.readAllLines(first.toPath());
		assertEquals(200, lines.size());
		assertTrue(lines.get(199).endsWith(" # line 199"));
		// Each entry ends with " # " and the message, and lines end in CRLF.
		assertTrue(Files.readString(next.toPath()).endsWith(" # line 200\r\n"));
	}

	/**
	 * A fake telephony provider with two carrier rows. The second row's apn already carries the
	 * suffix, so the test can see that it is not added twice. The TreeMap keeps toString in id
	 * order.
	 */
	public static class Carriers extends ContentProvider {
		final Map<String, String[]> rows = new TreeMap<>(Map.of("1", new String[] { "cmnet", "default" },
				"2", new String[] { "cmwapmdev", "mms" }));

		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(new String[] { "_id", "apn", "type", "current" });
			// Every row is returned whatever the selection, and each is marked current.
			rows.forEach((id, r) -> c.addRow(new Object[] { id, r[0], r[1], 1 }));
			return c;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			// The first selection argument is taken as the id of the row to overwrite.
			rows.put(args[0], new String[] { values.getAsString("apn"), values.getAsString("type") });
			return 1;
		}

		public String toString() {
			return rows.entrySet().stream().map(e -> e.getKey() + "=" + String.join("/", e.getValue()))
					.collect(Collectors.joining(" "));
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}
	}

	// closeAPN suffixes every carrier row with "mdev" once, openAPN takes it off again
	@Test
	public void apnOnOff() {
		// Registering under the "telephony" authority routes the activity's carrier queries and
		// updates to this fake.
		Carriers carriers = Robolectric.setupContentProvider(Carriers.class, "telephony");
		// create alone is enough, because closeAPN and openAPN are called directly.
		GuosenLogon logon = Robolectric.buildActivity(GuosenLogon.class).create().get();
		logon.closeAPN();
		// Both apn and type get the suffix, and row 2's apn keeps a single one.
		assertEquals("1=cmnetmdev/defaultmdev 2=cmwapmdev/mmsmdev", carriers.toString());
		logon.openAPN();
		// openAPN strips one suffix from each value.
		assertEquals("1=cmnet/default 2=cmwap/mms", carriers.toString());
	}

	// Utils: the spread table's bands, code fill, dates, input checks, stepping never below zero
	@Test
	public void utilsRules() {
		// One price per band: 0.2 is below 0.25, 0.3 below 0.5 and 150 between 100 and 200, 9995
		// is past 5000, and "abc" is not a number.
		String[][] steps = { { "0.2", "0.001" }, { "0.3", "0.005" }, { "9.99", "0.01" }, { "10.01", "0.02" },
				{ "150", "0.1" }, { "1500", "1" }, { "9995", "5" }, { "abc", "0" } };
		// s[0] doubles as the failure message, naming the price.
		for (String[] s : steps)
			assertEquals(s[0], s[1], Utils.NumInterval(s[0]));
		assertEquals("00007", Utils.autoFill("7"));
		assertEquals("123456", Utils.autoFill("123456"));
		// 2024 is a leap year and 2023 is not.
		assertTrue(Utils.checkDate("20240229"));
		assertFalse(Utils.checkDate("20230229"));
		assertFalse(Utils.checkDate("20241301"));
		assertFalse(Utils.checkDate("2024-1-1"));
		assertTrue(Utils.isAlphabeticOrNumberic("Ab12"));
		// The letters-and-digits check accepts the empty string; isNumeric does not.
		assertTrue(Utils.isAlphabeticOrNumberic(""));
		assertFalse(Utils.isAlphabeticOrNumberic("ab-1"));
		assertTrue(Utils.isNumeric("0123"));
		assertFalse(Utils.isNumeric(""));
		assertFalse(Utils.isNumeric("12a"));
		EditText price = new EditText(app);
		price.setText("1.20");
		Utils.changeValByInterval(price, 1, "0.05");
		assertEquals("1.25", price.getText().toString());
		price.setText("0.005");
		Utils.changeValByInterval(price, -1, "0.01");
		// 0.005 minus 0.01 falls below zero and is clamped to "0".
		assertEquals("0", price.getText().toString());
		price.setText("abc");
		Utils.changeValByInterval(price, 1, "0.01");
		// Text that is not a number is left as it was.
		assertEquals("abc", price.getText().toString());
	}
}
