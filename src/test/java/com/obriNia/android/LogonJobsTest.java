/*
 * Drives the app's start-up and logon screens under Robolectric against the stub server that
 * StubRun prepares before each test, covering the handshake, the menu download, account login, the
 * top menu, account switching and exit, and the browser rows. Tests reach screens by letting the
 * app queue an activity start and then opening it through StubRun.follow or StubRun.open, since
 * Robolectric never launches a queued intent by itself. Settings go through
 * SystemHUB.getParameter() records, and SystemHUB statics carry the session and accounts between
 * screens, so launch clears m_session before each start to make the handshake wait observable. The
 * shared helpers block on the main looper with StubRun.until, so a condition that never holds
 * costs about ten seconds before failing.
 */
package com.obriNia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.obriNia.android.system.SystemHUB;
import com.obriNia.android.ui.AccountLogin;
import com.obriNia.android.ui.GuosenLogon;
import com.obriNia.android.ui.ListMenu;
import com.obriNia.android.ui.ModifyPassword;
import com.obriNia.android.ui.StockTrading;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LogonJobsTest {
	/**
	 * Expected top-menu row titles in display order, compared against the whole list so a missing,
	 * extra or repeated row fails.
	 */
	private static final List<String> TOP = List.of("网上首页", "软件升级", "现货交易", "查询与存取", "修改密码", "版本信息", "退出交易");

	@Before
	public void setUp() {
		StubRun.prepare();
	}

	/**
	 * Clearing the session first means the caller can wait for m_session to become non-null again
	 * as the sign that this launch's handshake finished.
	 */
	private static GuosenLogon launch() {
		SystemHUB.m_session = null;
		return Robolectric.buildActivity(GuosenLogon.class).setup().get();
	}

	/**
	 * Peeks without consuming, so a later nextStarted or follow still gets the same intent.
	 */
	private static boolean started() {
		return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
	}

	/**
	 * Waits until the latest dialog is actually showing, since it is built on the main looper
	 * after the click that asks for it.
	 */
	private static AlertDialog dialog() {
		StubRun.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/**
	 * Waits for the dialog to close so the next step sees the state the button's handler left
	 * behind.
	 */
	private static void press(AlertDialog d, int button) {
		d.getButton(button).performClick();
		StubRun.until(() -> !d.isShowing());
	}

	/**
	 * Runs one start with record 12 set to the given version and record 19 either holding the
	 * server's check word or cleared, and reports the outcome as "stay", or "login" or "menu"
	 * followed by record 12 as it stands afterwards. "login" means the AccountLogin start was
	 * already queued when the session appeared; "menu" means it came only after further waiting,
	 * which versionBranches links to the menu path. For example start("0.9.0.0.9", true) yields
	 * "menu 1.0.0.0.2" because the stored version ends up replaced by the stub's.
	 */
	private static String start(String version, boolean registered) {
		SystemHUB.getParameter().saveRecord(12, version);
		SystemHUB.getParameter().saveRecord(19, registered ? StubRun.server.checkWord() : "");
		launch();
		assertTrue(StubRun.until(() -> SystemHUB.m_session != null));
		Intent straight = StubRun.nextStarted();
		// No start queued yet and none within about ten seconds: the launcher kept the user on its
		// own screen.
		if (straight == null && !StubRun.until(LogonJobsTest::started))
			return "stay";
		// The intent was already consumed into straight or is still queued; either way it must
		// name AccountLogin.
		Intent next = straight != null ? straight : StubRun.nextStarted();
		assertEquals(AccountLogin.class.getName(), next.getComponent().getClassName());
		return (straight != null ? "login " : "menu ") + SystemHUB.getParameter().getRecord(12);
	}

	@Test // handshake, menu download, account login; a cached second start; an unregistered device stays
	public void logonHandshake() {
		assertNull(SystemHUB.getParameter().getMenus());
		launch();
		assertTrue(StubRun.follow() instanceof AccountLogin);
		assertNotNull(SystemHUB.getParameter().getMenus());
		// Second start with a matching version and a registered device: the login opens straight
		// away.
		assertEquals("login 1.0.0.0.2", start("1.0.0.0.2", true));
		// With record 19 cleared, the launcher opens nothing.
		assertEquals("stay", start("1.0.0.0.2", false));
	}

	@Test // rule: GuosenLogon.unpackDataToUI's version branches against the stub's 1.0.0.0.2, menu cached
	public void versionBranches() {
		// One full first start so the menus are cached before the version cases run.
		launch();
		StubRun.follow();
		assertEquals("menu 1.0.0.0.2", start("", true));
		assertEquals("menu 1.0.0.0.2", start("0.9.0.0.9", true));
		assertEquals("menu 1.0.0.0.2", start("1.0.0.0.1", true));
		// A stored version above the stub's is kept as it is and goes straight to login.
		assertEquals("login 1.0.0.0.3", start("1.0.0.0.3", true));
		// An older version goes through the menu path even when record 19 is cleared, unlike the
		// matching version in logonHandshake.
		assertEquals("menu 1.0.0.0.2", start("0.9.0.0.9", false));
	}

	@Test // about shows the version, exit clears SystemHUB and finishes
	public void aboutAndExit() {
		// Record 19 is cleared so the launcher stays on screen and its buttons can be pressed.
		SystemHUB.getParameter().saveRecord(19, "");
		GuosenLogon logon = launch();
		assertTrue(StubRun.until(() -> SystemHUB.m_session != null));
		logon.findViewById(R.id.Btn1).performClick();
		assertEquals("版本号：1.0.0.0.2", ShadowToast.getTextOfLatestToast());
		logon.findViewById(R.id.Btn3).performClick();
		// Exit drops the parameter store, so getParameter() returns null afterwards.
		assertNull(SystemHUB.getParameter());
		assertTrue(logon.isFinishing());
	}

	@Test // a wrong password, then login with the account saved, prefilled and picked from the drop-down
	public void accountLogin() {
		launch();
		AccountLogin login = StubRun.follow();
		login.findViewById(R.id.Btn1).performClick();
		assertEquals("版本号：1.0.0.0.2", ShadowToast.getTextOfLatestToast());
		StubRun.submit(login, "10000001", "wrong");
		assertEquals("客户号或密码错误", shadowOf(dialog()).getMessage());
		// The same showing dialog is fetched again and dismissed before the second attempt.
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		((CheckBox) login.findViewById(R.id.login_cb_saveacc)).setChecked(true);
		StubRun.submit(login, "10000001", "pass1234");
		assertTrue(StubRun.follow() instanceof ListMenu);
		assertEquals("张三", SystemHUB.curAccount.ClientName);
		assertEquals("10000001", SystemHUB.curAccount.ClientCode);
		// A successful login finishes the login screen as it opens the menu.
		assertTrue(login.isFinishing());
		launch();
		AccountLogin again = StubRun.follow();
		assertEquals("10000001", StubRun.text(again, R.id.login_edit_account));
		((EditText) again.findViewById(R.id.login_edit_account)).setText("");
		again.findViewById(R.id.ImageButton02).performClick();
		ListView saved = (ListView) shadowOf(again.getApplication()).getLatestPopupWindow().getContentView();
		assertEquals(1, saved.getCount());
		saved.performItemClick(null, 0, 0);
		assertEquals("10000001", StubRun.text(again, R.id.login_edit_account));
		// The second login is submitted on a newly built AccountLogin rather than on again.
		StubRun.submit(Robolectric.buildActivity(AccountLogin.class).setup().get(), "10000001", "pass1234");
		assertTrue(StubRun.follow() instanceof ListMenu);
	}

	@Test // the top menu's rows once, even after returning to it; a submenu; rows open their screens
	public void topMenuAndSubmenus() {
		ListMenu menu = StubRun.login("10000001", "pass1234");
		assertEquals(TOP, StubRun.titles(menu));
		ListMenu trade = StubRun.openRow(menu, "现货交易");
		assertEquals("现货交易", StubRun.text(trade, R.id.titleText));
		assertEquals(List.of("买入", "卖出", "撤单", "改单", "当日成交", "历史成交"), StubRun.titles(trade));
		assertTrue(StubRun.openRow(trade, "买入") instanceof StockTrading);
		// A ListMenu for an id that has no submenu is opened directly; it waits on Btn0 because
		// rows arrive asynchronously, and it ends up with only the first two top-menu rows.
		ListMenu unknown = StubRun.open(SystemHUB.genIntent(SystemHUB.LISTMENU, 9999, "?", "", menu));
		assertTrue(StubRun.until(() -> unknown.findViewById(R.id.Btn0).isEnabled()));
		assertEquals(List.of("网上首页", "软件升级"), StubRun.titles(unknown));
		trade.finish();
		// Restart and start are called by hand to mimic returning to the top menu after the
		// submenu finishes; the rows must not be added a second time.
		new Instrumentation().callActivityOnRestart(menu);
		new Instrumentation().callActivityOnStart(menu);
		assertTrue(StubRun.until(() -> menu.findViewById(R.id.Btn0).isEnabled()));
		assertEquals(TOP, StubRun.titles(menu));
		assertTrue(StubRun.openRow(menu, "修改密码") instanceof ModifyPassword);
	}

	@Test // new login, switch, log off, quit, start again with the active rows (removeDialog: Robolectric prepares a dialog only when it creates it)
	public void accountSwitchAndQuit() {
		ListMenu menu = StubRun.login("10000001", "pass1234");
		// Button01 opens the account dialog; its neutral button starts a second login.
		menu.findViewById(R.id.Button01).performClick();
		press(dialog(), AlertDialog.BUTTON_NEUTRAL);
		AccountLogin second = StubRun.follow();
		StubRun.submit(second, "10000002", "pass5678");
		// A login made from the menu finishes without starting another menu, so the existing menu
		// stays in use.
		assertTrue(StubRun.until(second::isFinishing));
		assertNull(StubRun.nextStarted());
		assertEquals("10000002", SystemHUB.curAccount.ClientCode);
		// Without removing the dialog Robolectric would show the cached one, whose radio group
		// would not list the second account.
		menu.removeDialog(shadowOf(menu).getLastShownDialogId());
		menu.findViewById(R.id.Button01).performClick();
		// The radio group holds one button per logged-in account, labelled name and account code
		// in parentheses.
		RadioGroup group = (RadioGroup) shadowOf(dialog()).getView();
		assertEquals(2, group.getChildCount());
		choose(group, "张三(10000001)");
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals("10000001", SystemHUB.curAccount.ClientCode);
		assertEquals("张三(10000001)", StubRun.text(menu, R.id.TextView02));
		// The dialog is not removed this time, so the same dialog reappears and group still refers
		// to its buttons.
		menu.findViewById(R.id.Button01).performClick();
		choose(group, "李四(10000002)");
		// The negative button logs off the chosen account, leaving one in the list.
		press(dialog(), AlertDialog.BUTTON_NEGATIVE);
		assertEquals(1, SystemHUB.loginUserList.size());
		menu.findViewById(R.id.Button01).performClick();
		// Positive with the remaining account keeps it current.
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals("10000001", SystemHUB.curAccount.ClientCode);
		menu.findViewById(R.id.Button01).performClick();
		// Logging off the only account is refused with a toast and the list keeps its size.
		press(dialog(), AlertDialog.BUTTON_NEGATIVE);
		assertEquals("最后一个账号不能注销", ShadowToast.getTextOfLatestToast());
		assertEquals(1, SystemHUB.loginUserList.size());
		menu.findViewById(R.id.Btn3).performClick();
		assertEquals("确定退出程序吗？", shadowOf(dialog()).getMessage());
		// Cancelling the quit prompt leaves the parameter store in place.
		press(dialog(), AlertDialog.BUTTON_NEGATIVE);
		assertNotNull(SystemHUB.getParameter());
		// The back key raises the same quit prompt; confirming it clears SystemHUB and finishes
		// the menu.
		menu.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertNull(SystemHUB.getParameter());
		assertTrue(menu.isFinishing());
		// After a full exit the app must start and log in again with the same top rows.
		assertEquals(TOP, StubRun.titles(StubRun.login("10000001", "pass1234")));
	}

	/**
	 * Clicks every radio button whose label equals account; with no match nothing is clicked and
	 * the group keeps its selection.
	 */
	private static void choose(RadioGroup group, String account) {
		for (int i = 0; i < group.getChildCount(); i++)
			if (((RadioButton) group.getChildAt(i)).getText().toString().equals(account))
				group.getChildAt(i).performClick();
	}

	@Test // the version row shows setting 12; update and home page rows open the browser
	public void versionHomeAndUpdateRows() {
		ListMenu menu = StubRun.login("10000001", "pass1234");
		// With record 12 equal to the stub's version the update row only shows a toast and starts
		// nothing.
		StubRun.tap(menu, "软件升级");
		assertEquals("您已是最新版本！", ShadowToast.getTextOfLatestToast());
		assertNull(StubRun.nextStarted());
		// Storing an older version makes the version row show it and the update row open the
		// browser.
		SystemHUB.getParameter().saveRecord(12, "1.0.0.0.1");
		StubRun.tap(menu, "版本信息");
		assertEquals("当前版本号:1.0.0.0.1", ShadowToast.getTextOfLatestToast());
		StubRun.tap(menu, "软件升级");
		Intent update = StubRun.nextStarted();
		// Both the update and home rows start an ACTION_VIEW intent with a fixed address instead
		// of an app screen.
		assertEquals(Intent.ACTION_VIEW, update.getAction());
		assertEquals("http://www3.securities.example/soft/update/", update.getDataString());
		StubRun.tap(menu, "网上首页");
		Intent home = StubRun.nextStarted();
		assertEquals(Intent.ACTION_VIEW, home.getAction());
		assertEquals("http://www.securities.example/webd/gx_other/mstock/index.htm", home.getDataString());
	}

	@Test // the stub forgot the session; flag 100, 100/1 again, the login is resent and answered
	public void autoRelogin() {
		launch();
		AccountLogin login = StubRun.follow();
		// The session from the handshake, kept to show that the login ends up on a different one.
		String first = SystemHUB.m_session;
		// Resetting the server drops its sessions, so the login request arrives under a session
		// the server no longer knows.
		StubRun.server.reset();
		StubRun.submit(login, "10000001", "pass1234");
		assertTrue(StubRun.follow() instanceof ListMenu);
		assertEquals("张三", SystemHUB.curAccount.ClientName);
		// The login still succeeds, and SystemHUB now holds a fresh session.
		assertNotEquals(first, SystemHUB.m_session);
	}

	@Test // setting 3 = "2": the handshake and a login over ENOHttpConn
	public void httpTransport() {
		SystemHUB.getParameter().saveRecord(3, "2");
		StubRun.login("10000001", "pass1234");
		assertEquals("10000001", SystemHUB.curAccount.ClientCode);
		// Record 3 still reads "2" after the login, so logging in does not replace the transport
		// choice.
		assertEquals("2", SystemHUB.getParameter().getRecord(3));
	}
}
