/*
 * Drives the app's launcher activity and its config screen through Robolectric against a local
 * HTTP server, checking the login form, the points screen, paging, reload, the options menu and
 * the failure dialogs. One server is started for the whole class from stubs/accounts.txt, and
 * before every test the tsite.url system property is pointed at its port. Each test saves or types
 * a login, starts the activity through Launch.start, then calls Launch.awaitFetch so the fetch and
 * its progress dialog are done before screen texts are read. Helpers open the options menu, pick
 * items by title and read the latest alert's message.
 */
package jp.sf.amateras.tpointviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import com.sun.net.httpserver.HttpServer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import stubs.TSiteStandIn;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Alert text the asserts expect when a fetch fails, here after a wrong password.
	 */
	private static final String FAILED = "情報の取得に失敗しました。設定が間違っている可能性があります。";
	/**
	 * Expected first history row as Launch.texts renders a list row: the row's texts joined by two
	 * spaces.
	 */
	private static final String FIRST_ROW = "反映日：2026/12/10 / 利用日：2026/12/08  TSUTAYA 渋谷店  [利用] -500ポイント";

	private static HttpServer site;

	@BeforeClass
	public static void startSite() throws Exception {
		// Port 0 lets the system choose a free port; pointAtSite reads the real port back from the
		// server address.
		site = TSiteStandIn.start(0, "stubs/accounts.txt");
	}

	@Before
	public void pointAtSite() {
		// Set before every test, not once, because failuresShowTheirDialogs points tsite.url at a
		// closed port and system properties outlive a single test in one JVM.
		System.setProperty("tsite.url", "http://localhost:" + site.getAddress().getPort());
	}

	@Test
	public void firstStartShowsLoginForm() throws Exception {
		// No login is saved here, so the launcher shows the login form and no history list; this
		// relies on Robolectric giving each test fresh shared preferences.
		Activity activity = Launch.start().get();
		assertTrue(text(activity, R.id.Message).startsWith("このアプリケーションを使用するにはT-SITEでユーザ登録"));
		assertNotNull(activity.findViewById(R.id.UserId));
		assertNotNull(activity.findViewById(R.id.Password));
		assertNotNull(activity.findViewById(R.id.ConfigSaveButton));
		assertNull(activity.findViewById(R.id.HistoryListView));
	}

	@Test
	public void loginFormSavesLoginAndShowsMainScreenWithMenu() throws Exception {
		Activity activity = Launch.start().get();
		// An empty password is refused with an alert and the form stays.
		Launch.login(activity, "taro", "");
		assertEquals("ユーザIDとパスワードを入力してください", dialogMessage());
		assertNull(activity.findViewById(R.id.HistoryListView));

		// A full login is stored in the tpoint preferences under USER_ID and PASSWORD, and the
		// main screen replaces the form with three menu items: settings, reload and open the site.
		Launch.login(activity, "taro", "secret1");
		SharedPreferences pref = activity.getSharedPreferences("tpoint", Context.MODE_PRIVATE);
		assertEquals("taro", pref.getString("USER_ID", null));
		assertEquals("secret1", pref.getString("PASSWORD", null));
		assertNotNull(activity.findViewById(R.id.HistoryListView));
		assertEquals(Arrays.asList("設定", "更新", "T-SITEを開く"), menuTitles(activity));
	}

	@Test
	public void pointsScreenShowsPointsDatesAndHistory() throws Exception {
		Activity activity = Launch.start().get();
		Launch.login(activity, "taro", "secret1");
		// The progress dialog is taken before awaitFetch, while the fetch still runs, so its text
		// can be checked and later shown closed.
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(Launch.texts(progress.getWindow().getDecorView()).contains("情報を取得中です"));
		Launch.awaitFetch();
		assertFalse(progress.isShowing());
		assertEquals("1,234", text(activity, R.id.TotalPoint));
		assertEquals("：2027/06/30", text(activity, R.id.PointLimit));
		assertEquals("：2027/03/31", text(activity, R.id.RentalLimit));
		assertEquals("：2030/12/31", text(activity, R.id.CardLimit));
		List<String> rows = Launch.texts(activity.findViewById(R.id.HistoryListView));
		// Eleven rows: ten history rows, one page of the server's ROWS_PER_PAGE, plus the trailing
		// row that asks for more.
		assertEquals(11, rows.size());
		assertEquals(FIRST_ROW, rows.get(0));
		assertEquals("続きを表示", rows.get(10));
	}

	@Test
	public void nextRowIsReplacedByTheNextPage() throws Exception {
		ListView list = listAfterNextPage();
		List<String> rows = Launch.texts(list);
		// Clicking the trailing row at index 10 removes it and appends page two, so index 10 now
		// holds page two's first row.
		assertEquals(12, rows.size());
		assertEquals(FIRST_ROW, rows.get(0));
		assertEquals("反映日：2026/09/22 / 利用日：2026/09/20  TSUTAYA 渋谷店  [付与] 40ポイント", rows.get(10));
	}

	@Test
	public void reloadFetchesTheFirstPageAgain() throws Exception {
		ListView list = listAfterNextPage();
		// Reload drops the appended rows and refetches page one, giving eleven rows again with the
		// more row last.
		select((Activity) list.getContext(), "更新");
		Launch.awaitFetch();
		List<String> rows = Launch.texts(list);
		assertEquals(11, rows.size());
		assertEquals("続きを表示", rows.get(10));
	}

	@Test
	public void configChangesTheLoginAndTheMainScreenFetchesAgain() throws Exception {
		saveLogin("taro", "secret1");
		ActivityController<? extends Activity> main = Launch.start();
		Launch.awaitFetch();
		ConfigActivity config = openConfig(main.get());
		assertEquals("taro", text(config, R.id.UserId));
		assertEquals("secret1", text(config, R.id.Password));
		// LinkMovementMethod lets links in the config message be tapped.
		assertTrue(((TextView) config.findViewById(R.id.Message)).getMovementMethod() instanceof LinkMovementMethod);

		((EditText) config.findViewById(R.id.UserId)).setText("");
		// An empty user id fails with the same alert as the login form, and config stays open.
		config.findViewById(R.id.ConfigSaveButton).performClick();
		assertEquals("ユーザIDとパスワードを入力してください", dialogMessage());
		assertFalse(config.isFinishing());

		// A changed login closes config; replaying pause through resume on the main activity, as
		// when config finishes, makes it fetch for the new account, whose total is 50.
		Launch.login(config, "hanako", "secret2");
		assertTrue(config.isFinishing());
		main.pause().stop().restart().start().resume();
		Launch.awaitFetch();
		assertEquals("50", text(main.get(), R.id.TotalPoint));

		// unchanged values close the form without a new fetch
		int shown = ShadowDialog.getShownDialogs().size();
		// Saving unchanged values must close config without a fetch, checked by no new dialog
		// being shown after the resume.
		config = openConfig(main.get());
		config.findViewById(R.id.ConfigSaveButton).performClick();
		assertTrue(config.isFinishing());
		main.pause().stop().restart().start().resume();
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void tsiteMenuOpensTheSite() throws Exception {
		saveLogin("taro", "secret1");
		Activity activity = Launch.start().get();
		Launch.awaitFetch();
		select(activity, "T-SITEを開く");
		// The menu sends ACTION_VIEW for the site's public address, not the tsite.url server.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://tsite.jp/", intent.getDataString());
	}

	@Test
	public void startWithSavedLoginFetchesAtOnce() throws Exception {
		saveLogin("hanako", "secret2");
		Activity activity = Launch.start().get();
		assertNull(activity.findViewById(R.id.UserId));
		Launch.awaitFetch();
		assertEquals("50", text(activity, R.id.TotalPoint));
	}

	@Test
	public void failuresShowTheirDialogs() throws Exception {
		// A wrong password gets a page but no session, so the point page is a login prompt and the
		// app shows FAILED.
		saveLogin("taro", "wrong");
		Launch.start();
		Launch.awaitFetch();
		assertEquals(FAILED, dialogMessage());

		// Binding port 0 finds a free port, which is released when the socket closes, so nothing
		// listens there and the connection is refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			System.setProperty("tsite.url", "http://localhost:" + socket.getLocalPort());
		}
		Launch.start();
		Launch.awaitFetch();
		assertTrue(dialogMessage(), dialogMessage().contains("refused"));
	}

	private static ListView listAfterNextPage() throws Exception {
		saveLogin("taro", "secret1");
		Activity activity = Launch.start().get();
		Launch.awaitFetch();
		ListView list = (ListView) activity.findViewById(R.id.HistoryListView);
		// Only the position is relied on: 10 is the trailing more row after one full page.
		list.performItemClick(null, 10, 0);
		Launch.awaitFetch();
		return list;
	}

	/**
	 * The settings item only records the intent under Robolectric, so after checking it targets
	 * ConfigActivity the activity is built by hand from it.
	 */
	private static ConfigActivity openConfig(Activity main) {
		select(main, "設定");
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(ConfigActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(ConfigActivity.class, intent).setup().get();
	}

	private static void saveLogin(String userId, String password) {
		// commit writes at once, so the login is in place before Launch.start creates the
		// activity.
		RuntimeEnvironment.getApplication().getSharedPreferences("tpoint", Context.MODE_PRIVATE).edit()
				.putString("USER_ID", userId).putString("PASSWORD", password).commit();
	}

	private static List<String> menuTitles(Activity activity) {
		// Opening the menu makes the shadow build it, so getOptionsMenu returns it.
		activity.openOptionsMenu();
		Menu menu = shadowOf(activity).getOptionsMenu();
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < menu.size(); i++) {
			titles.add(menu.getItem(i).getTitle().toString());
		}
		return titles;
	}

	private static void select(Activity activity, String title) {
		int index = menuTitles(activity).indexOf(title);
		Menu menu = shadowOf(activity).getOptionsMenu();
		menu.performIdentifierAction(menu.getItem(index).getItemId(), 0);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String dialogMessage() {
		// Only the latest alert is read, so a test sees just the last one shown.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}
}
