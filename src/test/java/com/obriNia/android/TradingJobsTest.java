/*
 * Robolectric tests drive the trading screens end to end through StubRun. Each test logs in, opens
 * the spot-trading list from the main menu, then opens a buy, sell, cancel or amend screen, fills
 * fields, presses buttons, and checks field texts, started intents and alert dialogs. The static
 * helpers chain: quote types a code and moves focus off the code field to bring in the quote,
 * confirm then fills quantity and price and follows to TradeConfirm, and alert matches the latest
 * dialog's message and closes it. texts, cell and row find views by walking the view tree
 * depth-first, so their offsets rest on layout order.
 */
package com.obriNia.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.obriNia.android.ui.ListMenu;
import com.obriNia.android.ui.StockTrading;
import com.obriNia.android.ui.TradeConfirm;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TradingJobsTest {
	/**
	 * menu is the main menu returned by login, and trade is the list opened from its spot-trading
	 * row; every test opens its own trading screen from trade, and setUp sets both afresh before
	 * each test.
	 */
	private ListMenu menu, trade;

	@Before
	public void setUp() {
		// prepare runs before login, and the spot-trading list can only be opened from the menu
		// that login returns.
		StubRun.prepare();
		menu = StubRun.login("10000001", "pass1234");
		trade = StubRun.openRow(menu, "现货交易");
	}

	/**
	 * setText replaces the whole text, so typing "" clears a field (as tradingChecks does), unlike
	 * the append calls in the tests, which add to the current text.
	 */
	static void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	/**
	 * The code is typed while the code field has focus, then focus moves to the quantity field;
	 * leaving the code field is the step the tests rely on to bring in the quote, and
	 * tradingChecks uses the same move to raise its code alerts.
	 */
	static StockTrading quote(StockTrading t, String code) {
		t.findViewById(R.id.editText1).requestFocus();
		type(t, R.id.editText1, code);
		t.findViewById(R.id.editText5).requestFocus();
		// The quote counts as loaded once the name field editText2 is non-empty; the same screen
		// is returned so calls can chain.
		assertTrue(StubRun.until(() -> StubRun.text(t, R.id.editText2).length() > 0));
		return t;
	}

	static void alert(Activity a, String message) {
		// Passes only when the latest dialog is showing and its message equals message exactly;
		// message is also the failure text, and the cast throws ClassCastException if the latest
		// dialog is not an AlertDialog.
		assertTrue(message, StubRun.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& message.equals(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString())));
		// The dialog is closed so the screen can be used again by the next step.
		StubRun.closeAlert(a);
	}

	/**
	 * Needs a screen that is already quoted. It sets quantity and price, presses Btn0, and takes
	 * the next started activity as TradeConfirm.
	 */
	static TradeConfirm confirm(StockTrading t, String qty, String price) {
		type(t, R.id.editText5, qty);
		type(t, R.id.editText4, price);
		click(t, R.id.Btn0);
		TradeConfirm c = StubRun.follow();
		// Waits until the first text of the confirm screen contains the fee-total label, which
		// marks that the fees have been filled in.
		assertTrue(StubRun.until(() -> shown(c).contains("费用共计")));
		return c;
	}

	static String shown(Activity a) {
		// Takes the first TextView in depth-first order under MainContentView; there is an
		// IndexOutOfBoundsException if there is none.
		return texts(a.findViewById(R.id.MainContentView), new ArrayList<>()).get(0).getText().toString();
	}

	/**
	 * Pre-order walk: a view is added before its children, and EditText and Button are included
	 * because they extend TextView. into is both the accumulator and the result.
	 */
	static List<TextView> texts(View v, List<TextView> into) {
		if (v instanceof TextView) into.add((TextView) v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), into);
		return into;
	}

	/**
	 * Returns the view that is offset places after the first TextView whose text equals label, in
	 * texts order. Offset 1 is the price beside a depth label, 2 is its volume, and 0 is the label
	 * itself, which is used for the refresh cell. A missing label fails with the label as the
	 * message.
	 */
	static TextView cell(View panel, String label, int offset) {
		List<TextView> all = texts(panel, new ArrayList<>());
		for (int i = 0; i < all.size(); i++)
			if (label.equals(all.get(i).getText().toString())) return all.get(i + offset);
		throw new AssertionError(label);
	}

	static TableRow row(Activity a, int record) {
		// Walks MainContentView, then child 0 three times, down to the TableLayout; a change in
		// that nesting breaks the casts.
		View scroll = ((ViewGroup) a.findViewById(R.id.MainContentView)).getChildAt(0);
		TableLayout table = (TableLayout) ((ViewGroup) ((ViewGroup) scroll).getChildAt(0)).getChildAt(0);
		// Child 0 of the table is taken as the header, so record n is child n + 1; for record 0
		// the wait is for at least two children.
		assertTrue(StubRun.until(() -> table.getChildCount() > record + 1));
		return (TableRow) table.getChildAt(record + 1);
	}

	static String rowText(TableRow r) {
		StringBuilder b = new StringBuilder();
		// Each cell text is followed by '|', including the last one, for example
		// "示例电能|00001|买入|500|12.00|LL|".
		for (TextView v : texts(r, new ArrayList<>())) b.append(v.getText()).append('|');
		return b.toString();
	}

	void place(String code, String qty, String price) {
		// Runs the whole buy flow and checks the submit alert, leaving an order for the cancel and
		// amend lists to show.
		TradeConfirm c = confirm(quote(StubRun.openRow(trade, "买入"), code), qty, price);
		click(c, R.id.Btn0);
		alert(c, "委托已提交,请务必在当日委托中查询确认");
	}

	// buy
	@Test
	public void buy() {
		StockTrading t = quote(StubRun.openRow(trade, "买入"), "00001");
		assertEquals("示例电能", StubRun.text(t, R.id.editText2));
		assertEquals("12.40", StubRun.text(t, R.id.editText4));
		assertEquals("港币", StubRun.text(t, R.id.textView12));
		assertEquals("500", StubRun.text(t, R.id.editText7));
		// 40000 matches whole lots of 500 at 12.40 within 500000.00: 500000.00 / 6200 = 80.6,
		// which rounds down to 80 lots, and 80 × 500 = 40000.
		assertEquals("40000", StubRun.text(t, R.id.editText3));
		assertEquals("500000.00", StubRun.text(t, R.id.editText6));
		assertEquals("(价格最小变动单位为：0.02元)", StubRun.text(t, R.id.textView14));
		// Only the quantity is typed, so the intent carries the prefilled quoted price, 12.40.
		type(t, R.id.editText5, "1000");
		click(t, R.id.Btn0);
		Intent i = StubRun.nextStarted();
		assertEquals(TradeConfirm.class.getName(), i.getComponent().getClassName());
		// -1 as the default makes a missing direction extra fail the equality check.
		assertEquals(StockTrading.BUY, i.getIntExtra(StockTrading.TRADE_DIRECTION, -1));
		// All order extras are joined with '|' so one assertion compares them all; LL and its
		// label come from the order-type spinner left at its first item.
		assertEquals("00001|示例电能|1000|12.40|HKD|HK|LL|限价盘", i.getStringExtra("stock_code") + "|" + i.getStringExtra("stock_name")
				+ "|" + i.getStringExtra("trade_num") + "|" + i.getStringExtra("trade_price") + "|" + i.getStringExtra("currency")
				+ "|" + i.getStringExtra("market") + "|" + i.getStringExtra("quote_method_val") + "|" + i.getStringExtra("quote_method"));
	}

	// sell
	@Test
	public void sell() {
		StockTrading t = quote(StubRun.openRow(trade, "卖出"), "00002");
		assertEquals("示例航运", StubRun.text(t, R.id.editText2));
		assertEquals("8000", StubRun.text(t, R.id.editText3));
		assertEquals("最大可卖", StubRun.text(t, R.id.textView8));
		// On the sell screen, textView8 shows the sellable label and the cash field editText6 is
		// hidden.
		assertEquals(View.GONE, t.findViewById(R.id.editText6).getVisibility());
		type(t, R.id.editText5, "1000");
		click(t, R.id.Btn0);
		assertEquals(StockTrading.SELL, StubRun.nextStarted().getIntExtra(StockTrading.TRADE_DIRECTION, -1));
	}

	// depth panel
	@Test
	public void depthPanel() {
		StockTrading t = quote(StubRun.openRow(trade, "买入"), "00001");
		// buttonClick shows the depth panel DJBJ; its prices arrive later, so the first read
		// waits.
		click(t, R.id.buttonClick);
		View panel = t.findViewById(R.id.DJBJ);
		assertEquals(View.VISIBLE, panel.getVisibility());
		assertTrue(StubRun.until(() -> cell(panel, "买一", 1).getText().toString().equals("12.38")));
		assertEquals("50000", cell(panel, "买一", 2).getText().toString());
		assertEquals("12.50", cell(panel, "卖五", 1).getText().toString());
		// Pins the colours of three cells: red for the best bid, white for the fifth bid, and
		// green for the day low.
		assertEquals(Color.RED, cell(panel, "买一", 1).getCurrentTextColor());
		assertEquals(Color.WHITE, cell(panel, "买五", 1).getCurrentTextColor());
		assertEquals(Color.GREEN, cell(panel, "最低", 1).getCurrentTextColor());
		// Clicking the best-ask price copies 12.42 into the price field.
		cell(panel, "卖一", 1).performClick();
		assertEquals("12.42", StubRun.text(t, R.id.editText4));
		// The best-bid text is spoiled by hand, so only a fresh load through the refresh cell can
		// bring 12.38 back.
		cell(panel, "买一", 1).setText("--");
		cell(panel, "刷新", 0).performClick();
		assertTrue(StubRun.until(() -> cell(panel, "买一", 1).getText().toString().equals("12.38")));
	}

	// trade confirm places the order and closes both screens
	@Test
	public void tradeConfirm() {
		StockTrading t = quote(StubRun.openRow(trade, "买入"), "00001");
		TradeConfirm c = confirm(t, "500", "12.42");
		// The whole shown text is the failure message, so a mismatch shows what was displayed.
		assertTrue(shown(c), shown(c).contains("买入数量：500股") && shown(c).contains("佣金：50.00元") && shown(c).contains("费用共计：56.69元"));
		click(c, R.id.Btn0);
		alert(c, "委托已提交,请务必在当日委托中查询确认");
		assertTrue(c.isFinishing());
		// The confirm screen's result code is handed to the trade screen by hand; the trade screen
		// finishing proves that confirming closes both screens.
		shadowOf(t).receiveResult(c.getIntent(), shadowOf(c).getResultCode(), null);
		assertTrue(t.isFinishing());
		// The 500 shares just bought are checked on a fresh sell screen, where 00001 is expected
		// to show 20500 sellable.
		assertEquals("20500", StubRun.text(quote(StubRun.openRow(trade, "卖出"), "00001"), R.id.editText3));
	}

	// cancel order
	@Test
	public void cancelOrder() {
		// The order at 12.00 is expected to stay open, which it must do to appear in the cancel
		// list.
		place("00001", "500", "12.00");
		Activity q = StubRun.openRow(trade, "撤单");
		TableRow r = row(q, 0);
		// The row's columns run name, code, side, quantity, price and order type.
		assertTrue(rowText(r), rowText(r).contains("示例电能|00001|买入|500|12.00|LL|"));
		r.performClick();
		Activity c = StubRun.follow();
		click(c, R.id.Btn0);
		alert(c, "撤单请求已提交，请在当日委托中查询确认");
		assertTrue(c.isFinishing());
		shadowOf(q).receiveResult(c.getIntent(), shadowOf(c).getResultCode(), null);
		// Once the result is handed back, the cancel list is expected to show the no-record alert,
		// since its only order is gone.
		alert(q, "没有记录");
	}

	// amend order
	@Test
	public void amendOrder() {
		place("00001", "1000", "12.00");
		Activity q = StubRun.openRow(trade, "改单");
		row(q, 0).performClick();
		Activity e = StubRun.follow();
		// button2 raises the price by one 0.02 step (12.00 → 12.02); two presses of button3 then
		// lower it to 12.00 and then 11.98.
		click(e, R.id.button2);
		assertEquals("12.02", StubRun.text(e, R.id.editText4));
		click(e, R.id.button3);
		click(e, R.id.button3);
		assertEquals("11.98", StubRun.text(e, R.id.editText4));
		// 1500 exceeds the original 1000, so the editor refuses it with an alert and stays open;
		// 500 is then accepted.
		type(e, R.id.editText5, "1500");
		click(e, R.id.Btn0);
		alert(e, "修改数量不能大于原委托数量");
		assertFalse(e.isFinishing());
		type(e, R.id.editText5, "500");
		click(e, R.id.Btn0);
		alert(e, "委托已提交,请务必在当日委托中查询确认");
		assertTrue(e.isFinishing());
		shadowOf(q).receiveResult(e.getIntent(), shadowOf(e).getResultCode(), null);
		// After the result is handed back, the list row must show the new quantity and price.
		assertTrue(StubRun.until(() -> rowText(row(q, 0)).contains("|500|11.98|")));
	}

	// shares
	@Test
	public void shares() {
		// Share query sits two menus deep: first query-and-transfer, then share query.
		Activity s = StubRun.openRow(StubRun.openRow(menu, "查询与存取"), "股份查询");
		assertTrue(rowText(row(s, 0)).contains("00001"));
		TableRow r = row(s, 1);
		assertTrue(rowText(r).contains("00002"));
		// Clicking a holding row pops a list dialog whose item 1 is sell; choosing it opens a
		// trading screen already quoted for that code.
		r.performClick();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("卖出", shadowOf(d).getItems()[1]);
		shadowOf(d).clickOnItem(1);
		StockTrading t = StubRun.follow();
		assertTrue(StubRun.until(() -> StubRun.text(t, R.id.editText2).equals("示例航运")));
		assertEquals("00002", StubRun.text(t, R.id.editText1));
		assertEquals("8000", StubRun.text(t, R.id.editText3));
	}

	// rules: StockTrading's checks
	@Test
	public void tradingChecks() {
		StockTrading t = StubRun.openRow(trade, "买入");
		// The checks run one by one, each alert closed before the next: quantity without code,
		// code without quantity, then a missing price, "." and "0" are all refused.
		type(t, R.id.editText5, "500");
		click(t, R.id.Btn0);
		alert(t, "请输入完整的数据");
		type(t, R.id.editText1, "00001");
		type(t, R.id.editText5, "");
		click(t, R.id.Btn0);
		alert(t, "请输入完整的数据");
		type(t, R.id.editText5, "500");
		click(t, R.id.Btn0);
		alert(t, "价格不正确");
		type(t, R.id.editText4, ".");
		click(t, R.id.Btn0);
		alert(t, "价格不正确");
		type(t, R.id.editText4, "0");
		click(t, R.id.Btn0);
		alert(t, "价格不正确");
		((EditText) t.findViewById(R.id.editText4)).append("O");
		// Appending the letter O to "0" leaves "0", so the price field turns letters away.
		assertEquals("0", StubRun.text(t, R.id.editText4));
		((Spinner) t.findViewById(R.id.spinner1)).setSelection(1);
		// With spinner item 1 (AO) selected, an empty price passes and the intent carries AO.
		type(t, R.id.editText4, "");
		click(t, R.id.Btn0);
		assertEquals("AO", StubRun.nextStarted().getStringExtra("quote_method_val"));
		// "12-3" is refused with the digits-or-letters alert when focus leaves the code field.
		type(t, R.id.editText1, "12-3");
		t.findViewById(R.id.editText5).requestFocus();
		alert(t, "请输入数字或字母");
		t.findViewById(R.id.editText1).requestFocus();
		type(t, R.id.editText1, "9");
		t.findViewById(R.id.editText5).requestFocus();
		// "9" is padded to five digits, 00009, and the lookup then reports that code as unknown.
		assertEquals("00009", StubRun.text(t, R.id.editText1));
		alert(t, "证券代码不存在：00009");
	}

	// rules: ChangeOrderEditor's checks
	@Test
	public void changeOrderChecks() {
		place("00002", "2000", "5.00");
		Activity q = StubRun.openRow(trade, "改单");
		row(q, 0).performClick();
		Activity e = StubRun.follow();
		// Pressing submit at once draws the incomplete-data alert, and the editor stays open.
		click(e, R.id.Btn0);
		alert(e, "请输入完整的数据");
		assertFalse(e.isFinishing());
		((EditText) e.findViewById(R.id.editText5)).append("5OO");
		// Appending "5OO" (with letter O) leaves only "5", so the quantity field keeps digits
		// only.
		assertEquals("5", StubRun.text(e, R.id.editText5));
		// 2000 equals the original quantity, which is allowed.
		type(e, R.id.editText5, "2000");
		click(e, R.id.Btn0);
		alert(e, "委托已提交,请务必在当日委托中查询确认");
	}
}
