/*
 * Exercises the record screens reached from the top menu (today's trades, capital, the history
 * range picker, deposit notes, draw applications and password change), each starting from a fresh
 * StubRun.login in setUp. Screens are opened by tapping menu rows through StubRun.openRow, results
 * are read from the TableLayout nested under MainContentView or from the latest dialog or toast,
 * and the asynchronous loads are awaited with StubRun.until. Input rules are checked by filling
 * fields, pressing Btn0 and reading the alert text, with StubRun.closeAlert between attempts so
 * that each alert is built with its own message.
 */
package com.obriNia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.obriNia.android.system.SystemHUB;
import com.obriNia.android.ui.AccountLogin;
import com.obriNia.android.ui.GuosenLogon;
import com.obriNia.android.ui.HistoryQuery;
import com.obriNia.android.ui.ListMenu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

@RunWith(RobolectricTestRunner.class)
public class RecordJobsTest {
	/**
	 * Top menu from setUp, already logged in as the first account and with its rows loaded.
	 */
	private ListMenu menu;

	@Before
	public void setUp() {
		StubRun.prepare();
		// Every test starts logged in, because the record screens need a session and a current
		// account.
		menu = StubRun.login("10000001", "pass1234");
	}

	// today's trades paged by total_num (22 trades, pages of 20), and the capital table
	@Test
	public void todaysTradesAndCapital() {
		Activity trades = StubRun.openRow(StubRun.openRow(menu, "现货交易"), "当日成交");
		Button previous = trades.findViewById(R.id.Btn0), next = trades.findViewById(R.id.Btn2);
		// The first page holds 20 of the 22 trades; next is enabled and previous is not.
		assertTrue(StubRun.until(() -> rows(trades) == 20));
		// Row 0 is the header row, which rows() leaves out.
		assertEquals("证券名称", cell(trades, 0, 0));
		assertFalse(previous.isEnabled());
		assertTrue(next.isEnabled());
		next.performClick();
		// The second page holds the remaining 22 − 20 = 2 trades, so next turns off and previous
		// turns on.
		assertTrue(StubRun.until(() -> rows(trades) == 2));
		assertTrue(previous.isEnabled());
		assertFalse(next.isEnabled());
		previous.performClick();
		assertTrue(StubRun.until(() -> rows(trades) == 20));
		assertFalse(previous.isEnabled());
		assertTrue(next.isEnabled());

		Activity capital = StubRun.openRow(StubRun.openRow(menu, "查询与存取"), "资金查询");
		// A single page of two currencies; row 1 is the first data row, and the disabled Btn2
		// shows there is no next page.
		assertTrue(StubRun.until(() -> rows(capital) == 2));
		assertEquals("HKD", cell(capital, 1, 0));
		assertEquals("500000.00", cell(capital, 1, 2));
		assertEquals("300000.00", cell(capital, 1, 4));
		assertFalse(capital.findViewById(R.id.Btn2).isEnabled());
	}

	// the date range picker opens the history between the two dates
	@Test
	public void historyBetweenDates() {
		Activity picker = StubRun.openRow(StubRun.openRow(menu, "现货交易"), "历史成交");
		((EditText) picker.findViewById(R.id.StartDate)).setText(day(-10));
		((EditText) picker.findViewById(R.id.EndDate)).setText(day(-1));
		picker.findViewById(R.id.ConfirmBtn).performClick();
		Activity history = StubRun.follow();
		assertTrue(history instanceof HistoryQuery);
		assertTrue(StubRun.until(() -> rows(history) == 2));
		// Rows come newest first: two days back before five days back.
		assertEquals(day(-2), cell(history, 1, 1));
		assertEquals(day(-5), cell(history, 2, 1));
		assertFalse(history.findViewById(R.id.Btn2).isEnabled());
	}

	// deposit note lists, confirm 3505/13 shows the reference number
	@Test
	public void depositNote() {
		Activity deposit = StubRun.openRow(StubRun.openRow(menu, "查询与存取"), "存款通知");
		Spinner currency = deposit.findViewById(R.id.spinner1), method = deposit.findViewById(R.id.spinner2),
				bank = deposit.findViewById(R.id.spinner3);
		// Two currencies in the spinner is the sign that the screen's lists have loaded; the
		// default selections are checked after that.
		assertTrue(StubRun.until(() -> currency.getCount() == 2));
		assertEquals("港币", currency.getSelectedItem());
		assertEquals("支票存款", method.getSelectedItem());
		assertEquals(2, bank.getCount());
		// The account field fills in after the lists load, so it is awaited on its own.
		assertTrue(StubRun.until(() -> "800-100-200300".equals(StubRun.text(deposit, R.id.editText6))));
		confirm(deposit, R.id.editText2, "存款通知确认", "CK");
	}

	// draw apply shows balance and drawable amount, confirm 3505/13 shows the reference number
	@Test
	public void drawApply() {
		Activity draw = StubRun.openRow(StubRun.openRow(menu, "查询与存取"), "取款申请");
		Spinner currency = draw.findViewById(R.id.spinner1), bank = draw.findViewById(R.id.spinner3);
		// The drawable amount in editText1 shows up last, so waiting for it covers the balance and
		// bank fields too.
		assertTrue(StubRun.until(() -> "300000.00".equals(StubRun.text(draw, R.id.editText1))));
		assertEquals("500000.00", StubRun.text(draw, R.id.editText3));
		assertEquals("111-222-333444", StubRun.text(draw, R.id.editText2));
		assertEquals(2, currency.getCount());
		assertEquals(2, bank.getCount());
		confirm(draw, R.id.editText6, "取款申请确认", "QK");
	}

	// the changed password holds at the next login and the old one is refused
	@Test
	public void changePassword() {
		Activity modify = StubRun.openRow(menu, "修改密码");
		// The new password contains "&", the separator used in the parameter string passed to
		// genIntent in depositAmountChecks, so logging in with it afterwards shows it reached the
		// server whole.
		type(modify, "pass1234", "pass1234&new", "pass1234&new");
		assertTrue(StubRun.until(() -> "密码修改成功".equals(dialogText())));
		StubRun.closeAlert(modify);
		assertTrue(modify.isFinishing());
		// Session of the current login, compared below to show the next login got a new one.
		String session = SystemHUB.curAccount.Session;
		assertTrue(StubRun.login("10000001", "pass1234&new").findViewById(R.id.Btn0).isEnabled());
		assertNotEquals(session, SystemHUB.curAccount.Session);
		// The old password must now be refused, with no activity started.
		assertTrue(refusedLogin("10000001", "pass1234"));
	}

	// rule: DateRangePicker flags the first bad date, or a start after the end; equal dates pass
	@Test
	public void dateRangeChecks() {
		Activity picker = StubRun.openRow(StubRun.openRow(menu, "现货交易"), "历史成交");
		View start = picker.findViewById(R.id.StartDate), end = picker.findViewById(R.id.EndDate);
		// An impossible day of month in the start date is refused, and only the start field gets
		// an animation.
		assertEquals("开始日期不正确！", pick(picker, "20240231", "20240301"));
		assertNotNull(start.getAnimation());
		assertNull(end.getAnimation());
		// A seven-digit end date is refused; pick clears both animations first, so only the end
		// field carries one.
		assertEquals("结束日期不正确！", pick(picker, "20240301", "2024031"));
		assertNull(start.getAnimation());
		assertNotNull(end.getAnimation());
		assertEquals("结束日期早于开始日期！", pick(picker, "20240302", "20240301"));
		assertNotNull(end.getAnimation());
		((EditText) start).setText("2024/3/1");
		picker.findViewById(R.id.StartDateBtn).performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertNull(StubRun.nextStarted());
		// Equal start and end pass, and the history intent carries them in the "s" and "e" extras.
		pick(picker, "20240301", "20240301");
		Intent next = StubRun.nextStarted();
		assertEquals(HistoryQuery.class.getName(), next.getComponent().getClassName());
		assertEquals("20240301", next.getStringExtra("s"));
		assertEquals("20240301", next.getStringExtra("e"));
	}

	// rule: the deposit amount must parse and be above zero
	@Test
	public void depositAmountChecks() {
		Activity deposit = StubRun.openRow(StubRun.openRow(menu, "查询与存取"), "存款通知");
		assertTrue(StubRun.until(() -> ((Spinner) deposit.findViewById(R.id.spinner1)).getCount() == 2));
		// Text that does not parse and zero both give the same "above zero" alert.
		for (String amount : new String[] { "abc", "0" }) {
			assertEquals("存款金额必须大于零", amount(deposit, R.id.editText2, amount));
			StubRun.closeAlert(deposit);
		}
		assertNull(StubRun.nextStarted());
		// Opened directly with an unsupported sub-function number, the screen shows the server's
		// error, and afterwards any amount is refused for incomplete data because the lists never
		// loaded.
		Activity failed = StubRun.open(SystemHUB.genIntent("jsxj_ck", 23, "存款通知", "tc_mfuncno=3505&tc_sfuncno=99", menu));
		assertTrue(StubRun.until(() -> "不支持的功能：3505/99".equals(dialogText())));
		StubRun.closeAlert(failed);
		assertEquals("请输入完整的数据", amount(failed, R.id.editText2, "1000"));
		assertNull(StubRun.nextStarted());
	}

	// rule: the draw amount must be above zero and at most the drawable amount
	@Test
	public void drawAmountChecks() {
		Activity draw = StubRun.openRow(StubRun.openRow(menu, "查询与存取"), "取款申请");
		assertTrue(StubRun.until(() -> "300000.00".equals(StubRun.text(draw, R.id.editText1))));
		assertEquals("取款金额必须大于零", amount(draw, R.id.editText6, "0"));
		StubRun.closeAlert(draw);
		// One cent over the drawable amount of 300000.00 is refused, while exactly 300000 passes
		// and starts the confirm screen.
		assertEquals("取款金额不能大于可取金额", amount(draw, R.id.editText6, "300000.01"));
		StubRun.closeAlert(draw);
		assertFalse(draw.isFinishing());
		assertNull(StubRun.nextStarted());
		// Null means no dialog was showing, so the amount passed every check.
		assertNull(amount(draw, R.id.editText6, "300000"));
		assertNotNull(StubRun.nextStarted());
	}

	// rule: ModifyPassword checks old present, then new length 8, then confirm equal; the server checks the old one
	@Test
	public void modifyPasswordChecks() {
		Activity modify = StubRun.openRow(menu, "修改密码");
		// Checks run in order and stop at the first failure: an empty old password is reported
		// even though the new and confirm fields are wrong too.
		type(modify, "", "short", "x");
		assertEquals("请输入原密码", dialogText());
		StubRun.closeAlert(modify);
		// Seven characters fails the length rule; eight in the next attempt passes it.
		type(modify, "pass1234", "1234567", "");
		assertEquals("新密码不能少于8位", dialogText());
		StubRun.closeAlert(modify);
		type(modify, "pass1234", "12345678", "12345679");
		assertEquals("两次输入的新密码不一致", dialogText());
		StubRun.closeAlert(modify);
		// All local checks pass here, so the refusal comes back from the server; the screen stays
		// open.
		type(modify, "wrong999", "12345678", "12345678");
		assertTrue(StubRun.until(() -> "原密码错误".equals(dialogText())));
		StubRun.closeAlert(modify);
		assertFalse(modify.isFinishing());
	}

	/**
	 * Fills the amount field, presses Btn0 and returns the showing alert's text, or null when none
	 * is open.
	 */
	private static String amount(Activity a, int id, String amount) {
		((EditText) a.findViewById(id)).setText(amount);
		a.findViewById(R.id.Btn0).performClick();
		return dialogText();
	}

	/**
	 * Submits 1000, opens the confirm screen that follows, checks its title and confirms; passes
	 * once the alert's reference number starts with the given prefix.
	 */
	private static void confirm(Activity a, int amountId, String title, String reference) {
		amount(a, amountId, "1000");
		Activity confirm = StubRun.follow();
		assertEquals(title, StubRun.text(confirm, R.id.titleText));
		confirm.findViewById(R.id.Btn0).performClick();
		// String.valueOf turns a missing dialog into "null", so the wait keeps polling instead of
		// throwing.
		assertTrue(StubRun.until(() -> String.valueOf(dialogText()).startsWith("委托已提交,资金存取编号为" + reference)));
	}

	/**
	 * Clears both animations first so that only the field flagged by this attempt has one, then
	 * returns the latest toast.
	 */
	private static String pick(Activity picker, String start, String end) {
		View s = picker.findViewById(R.id.StartDate), e = picker.findViewById(R.id.EndDate);
		s.clearAnimation();
		e.clearAnimation();
		((EditText) s).setText(start);
		((EditText) e).setText(end);
		picker.findViewById(R.id.ConfirmBtn).performClick();
		return ShadowToast.getTextOfLatestToast();
	}

	private static void type(Activity modify, String old, String pwd, String confirm) {
		((EditText) modify.findViewById(R.id.editText1)).setText(old);
		((EditText) modify.findViewById(R.id.editText2)).setText(pwd);
		((EditText) modify.findViewById(R.id.editText3)).setText(confirm);
		modify.findViewById(R.id.Btn0).performClick();
	}

	/**
	 * Starts from the launcher instead of StubRun.login, which expects the menu; true only if the
	 * error alert shows and nothing starts.
	 */
	private static boolean refusedLogin(String account, String password) {
		Robolectric.buildActivity(GuosenLogon.class).setup();
		AccountLogin login = StubRun.follow();
		((EditText) login.findViewById(R.id.login_edit_account)).setText(account);
		((EditText) login.findViewById(R.id.login_edit_pwd)).setText(password);
		login.findViewById(R.id.login_btn).performClick();
		return StubRun.until(() -> "客户号或密码错误".equals(dialogText())) && StubRun.nextStarted() == null;
	}

	/**
	 * Today plus offset days as eight digits, year then month then day, the format the picker
	 * fields take.
	 */
	private static String day(int offset) {
		return LocalDate.now().plusDays(offset).format(DateTimeFormatter.BASIC_ISO_DATE);
	}

	/**
	 * The table is the first child three levels below MainContentView.
	 */
	private static TableLayout table(Activity a) {
		ViewGroup v = a.findViewById(R.id.MainContentView);
		for (int i = 0; i < 3; i++)
			v = (ViewGroup) v.getChildAt(0);
		return (TableLayout) v;
	}

	private static int rows(Activity a) {
		// Excludes the header row; for example 21 children give 20 data rows, and an empty table
		// gives 0 instead of −1.
		return Math.max(0, table(a).getChildCount() - 1);
	}

	private static String cell(Activity a, int row, int col) {
		return ((TextView) ((TableRow) table(a).getChildAt(row)).getChildAt(col)).getText().toString();
	}

	/**
	 * Null when no dialog exists or the latest one is hidden, so a dismissed alert's text is never
	 * returned.
	 */
	private static String dialogText() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d == null || !d.isShowing() ? null : ((TextView) d.findViewById(android.R.id.message)).getText().toString();
	}
}
