/*
 * Shared setup and driving steps for the Robolectric tests. prepare must run before each test: it
 * resets the stub server, sends every connection to the loopback stub, re-initialises SystemHUB
 * with the stub's settings and resets its static session and account state. The other helpers work
 * from there, waiting on the main looper with until, taking queued activity starts with
 * nextStarted, bringing them up with open, and combining these as follow, login and openRow, which
 * is how the tests move from screen to screen.
 */
package com.obriNia.android;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obriNia.android.datatype.StockAccount;
import com.obriNia.android.system.SystemHUB;
import com.obriNia.android.ui.AccountLogin;
import com.obriNia.android.ui.GuosenLogon;
import com.obriNia.android.ui.ListMenu;
import com.obriNia.android.utils.Constants;
import com.talvirex.kjava.net.ENONetConnection;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** Test helper: a fresh stub server and app state, loopback settings, and a main-looper wait. */
public final class StubRun {
	/**
	 * Set by prepare and used by the tests for the check word and for reset.
	 */
	public static StubServer server;

	/** Starts the stub once, resets its state and the app's statics, and points every address at 127.0.0.1. */
	public static Application prepare() {
		server = StubServer.start();
		// Reset on every call so sessions and changed passwords from an earlier test are gone.
		server.reset();
		Application app = RuntimeEnvironment.getApplication();
		// Granted in the shadow application, so checks for this permission pass in the test.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		ENONetConnection.CMCC_WAPADDR = ENONetConnection.CMCC_HTTPPROXY = "127.0.0.1:8002";
		ENONetConnection.CMCC_WAPPROXY = ENONetConnection.CMCC_CDMAPROXY = "127.0.0.1:8002";
		// Initialised before the records are written, since the records are reached through the
		// parameter store it sets up.
		SystemHUB.initialize(app);
		SystemHUB.getParameter().saveRecord(1, "127.0.0.1");
		SystemHUB.getParameter().saveRecord(18, server.phone());
		SystemHUB.getParameter().saveRecord(19, server.checkWord());
		// These statics are reset by hand so a session, account list or exit flag left by an
		// earlier test does not carry over.
		SystemHUB.m_session = null;
		SystemHUB.loginUserList.clear();
		SystemHUB.curAccount = new StockAccount();
		SystemHUB.loginRefreshMenu = true;
		Constants.isExitApp = false;
		return app;
	}

	/** Runs the main looper until the condition holds; false after about ten seconds. */
	public static boolean until(BooleanSupplier condition) {
		// Idles the main looper to run posted work, checks, then sleeps so background threads can
		// move on; 500 rounds of 20 ms give about ten seconds plus idle time.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return true;
			// An interrupt ends the wait as a failure.
			try { Thread.sleep(20); } catch (InterruptedException e) { return false; }
		}
		return false;
	}

	/** The next activity the app started, or null. */
	public static Intent nextStarted() {
		// Consumes the intent, so each started activity is returned once.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Creates, starts and resumes the activity that the intent names, as the system would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T open(Intent intent) {
		try {
			// The component's class name selects the activity class by reflection; the cast is
			// unchecked and the caller's type is trusted.
			Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(cls, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Waits for the app to start an activity and opens it; null when none starts. */
	public static <T extends Activity> T follow() {
		// Waits by peeking so the intent stays queued for nextStarted.
		until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent next = nextStarted();
		// When nothing starts within the wait, null is returned instead of an activity.
		return next == null ? null : open(next);
	}

	/** From the launcher through the account login, as a user goes: returns the top menu. */
	public static ListMenu login(String account, String password) {
		Robolectric.buildActivity(GuosenLogon.class).setup();
		// The first follow yields the AccountLogin that the launcher starts, the second the
		// ListMenu the login opens.
		submit(follow(), account, password);
		ListMenu menu = follow();
		// Btn0 turns enabled once the menu's rows are loaded, so callers can read titles straight
		// away.
		until(() -> menu.findViewById(R.id.Btn0).isEnabled());
		return menu;
	}

	/** Types the account and password on the account login screen and presses its button. */
	public static void submit(AccountLogin login, String account, String password) {
		((EditText) login.findViewById(R.id.login_edit_account)).setText(account);
		((EditText) login.findViewById(R.id.login_edit_pwd)).setText(password);
		login.findViewById(R.id.login_btn).performClick();
	}

	/** The text a TextView (or EditText) of the activity shows. */
	public static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Presses OK on the alert and removes it, so the next alert is built with its own message. */
	public static void closeAlert(Activity a) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Fails loudly if OK did not close the alert, rather than letting the next check read
		// stale text.
		if (!until(() -> !ShadowDialog.getLatestDialog().isShowing())) throw new AssertionError("alert stays open");
		// Removing dialog −99 makes the activity build that dialog anew on its next showing.
		a.removeDialog(-99);
	}

	/** The titles of a ListMenu's rows, in order. */
	public static List<String> titles(Activity menu) {
		List<String> titles = new ArrayList<>();
		// Each row item is a Map whose "title" entry is the shown text.
		for (int i = 0; i < list(menu).getCount(); i++)
			titles.add((String) ((Map<?, ?>) list(menu).getItemAtPosition(i)).get("title"));
		return titles;
	}

	/** Taps the menu row with this title. */
	public static void tap(Activity menu, String title) {
		int i = titles(menu).indexOf(title);
		// An unknown title fails here instead of clicking position −1.
		if (i < 0) throw new AssertionError("no menu row " + title);
		// Position and id are both the row index.
		list(menu).performItemClick(null, i, i);
	}

	/** Taps the menu row with this title and opens the screen it starts. */
	public static <T extends Activity> T openRow(Activity menu, String title) {
		tap(menu, title);
		return follow();
	}

	private static ListView list(Activity menu) {
		// The ListView is the first child of MainContentView.
		return (ListView) ((ViewGroup) menu.findViewById(R.id.MainContentView)).getChildAt(0);
	}
}
