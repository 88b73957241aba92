package com.cyvolio.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import com.cyvolio.share.browser.SearchIndexManager;
import com.cyvolio.share.browser.WebSuggestManager;
import com.cyvolio.share.provider.database.DatabaseHelper;
import com.cyvolio.share.provider.database.PlayRecordStore;
import com.cyvolio.share.stub.CloudStore;
import com.cyvolio.share.stub.NavigationService;
import com.cyvolio.share.stub.WebServices;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The browser tab's home grid, address and web search, browsing, sniffing and cloud tasks. */
@RunWith(RobolectricTestRunner.class)
public class BrowserTest {
	private static final String NAV = "http://sites.example/site_navigation.cxml";
	private static final String HASH = "0123456789abcdef0123456789abcdef01234567";
	private static final String INDEX = "http://phone.example/xml_mobile_n/search_index.cxml";
	private XlShareActivity main;

	@Before
	public void setUp() throws Exception {
		ReflectionHelpers.setStaticField(WebSuggestManager.class, "instance", null);
		ReflectionHelpers.setStaticField(SearchIndexManager.class, "instance", null);
		Harness.app();
		main = (XlShareActivity) Harness.signIn("demo@example.com", "demo1234");
	}

	/** The documents go back to the bundled copies, which the other tests read. */
	@After
	public void restoreNavigation() throws Exception {
		NavigationService.put(NAV, new String(Files.readAllBytes(Paths.get("src/main/assets/site_navigation.xml")), "UTF-8"));
		NavigationService.put(INDEX, new String(Files.readAllBytes(Paths.get("src/main/assets/search_index.xml")), "UTF-8"));
	}

	/** The grid fills from the service; delete a shortcut; add one from popular, history and custom. */
	@Test
	public void homeGridShortcuts() throws Exception {
		NavigationService.put(NAV, nav("片库", "http://web.example/films.html"));
		BrowserFragment browser = openBrowser(main);
		ViewGroup grid = main.findViewById(R.id.mainGridView);
		assertTrue(Harness.waitUntil(() -> item(grid, "片库") != null, 8000));

		// A visited page goes into the history.
		item(grid, "片库").findViewById(R.id.site_icon).performClick();
		assertTrue(Harness.waitUntil(() -> "http://web.example/films.html".equals(shadowOf(web()).getLastLoadedUrl()), 3000));
		main.findViewById(R.id.home_btn).performClick();

		item(grid, "片库").findViewById(R.id.site_icon).performLongClick();
		assertTrue(Harness.waitUntil(() -> item(grid, "片库").findViewById(R.id.delete_site).isShown(), 3000));
		item(grid, "片库").findViewById(R.id.delete_site).performClick();
		browser.bottomButtonLayout.findViewById(R.id.delete_ok).performClick();
		assertTrue(Harness.waitUntil(() -> item(grid, "片库") == null, 3000));

		assertTrue(Harness.waitUntil(() -> WebSuggestManager.getInstance(main).getSuggests().size() > 0, 8000));
		grid.getChildAt(0).findViewById(R.id.addWebMarkBtn).performClick();
		AddMarkSuggestActivity add = Harness.launch(Harness.awaitScreen());
		AdapterView<?> list = add.findViewById(R.id.websiteListView);
		clickItem(list, "游戏");
		assertTrue(Harness.waitUntil(() -> "已添加到导航首页".equals(Harness.toast()), 3000));

		add.findViewById(R.id.historyWebsite).performClick();
		assertTrue(Harness.waitUntil(() -> Harness.texts(list).contains("http://web.example/films.html"), 3000));

		// A deleted shortcut saved again under its name and address comes back.
		add.findViewById(R.id.userDefinedWebsite).performClick();
		((TextView) add.findViewById(R.id.websiteNameEdit)).setText("片库");
		((TextView) add.findViewById(R.id.websiteUrlEdit)).setText("http://web.example/films.html");
		add.findViewById(R.id.saveBtn).performClick();
		assertTrue(Harness.waitUntil(() -> item(grid, "片库") != null && item(grid, "游戏") != null, 3000));
	}

	/** Without the service the grid comes from the database, and with an empty database from the bundled copy. */
	@Test
	public void homeGridFallsBackToDatabaseThenAsset() throws Exception {
		NavigationService.put(NAV, nav("片库", "http://web.example/films.html"));
		openBrowser(main);
		assertTrue(Harness.waitUntil(() -> Harness.texts(main).contains("片库"), 8000));

		WebServices.stop();
		XlShareActivity again = Harness.launch(new Intent(main, XlShareActivity.class));
		openBrowser(again);
		assertTrue(Harness.waitUntil(() -> Harness.texts(again).contains("片库"), 8000));
		assertFalse(Harness.texts(again).contains("软件下载"));

		PlayRecordStore.getInstance(main).clearRecords();
		XlShareActivity fresh = Harness.launch(new Intent(main, XlShareActivity.class));
		openBrowser(fresh);
		assertTrue(Harness.waitUntil(() -> Harness.texts(fresh).contains("软件下载"), 8000));
	}

	/** An address and a keyword typed in, an engine search with a hot keyword, back / forward / refresh / home. */
	@Test
	public void addressSearchAndBrowse() throws Exception {
		NavigationService.put(INDEX, "<movies><movie_info><title>热片</title></movie_info></movies>");
		openBrowser(main);
		type(R.id.urlEdit, "http://web.example/a.html");
		assertEquals("http://web.example/a.html", shadowOf(web()).getLastLoadedUrl());
		type(R.id.urlEdit, "电影");
		assertEquals("http://www.baidu.com/s?wd=%E7%94%B5%E5%BD%B1", shadowOf(web()).getLastLoadedUrl());
		// A keyword with a dot, a space and an ampersand is searched, not opened, and goes whole into the query.
		type(R.id.urlEdit, "android 4.4 & root");
		assertEquals("http://www.baidu.com/s?wd=android%204.4%20%26%20root", shadowOf(web()).getLastLoadedUrl());

		assertTrue(Harness.waitUntil(() -> SearchIndexManager.getInstance().getIndexList() != null, 8000));
		touch(R.id.searchEdit);
		Dialog search = ShadowDialog.getLatestDialog();
		AdapterView<?> hot = search.findViewById(R.id.main_gridView);
		assertTrue(Harness.waitUntil(() -> item(hot, "热片") != null, 3000));
		clickItem(hot, "热片");
		search.findViewById(R.id.search_engine_icon).performClick();
		AdapterView<?> engines = shadowOf(main.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.searchEngineGrid);
		engines.performItemClick(null, 2, 2);
		search.findViewById(R.id.button_go).performClick();
		String google = "http://www.google.com/search?q=%E7%83%AD%E7%89%87";
		assertEquals(google, shadowOf(web()).getLastLoadedUrl());

		main.findViewById(R.id.back_btn).performClick();
		assertTrue(Harness.waitUntil(() -> shadowOf(web()).getLastLoadedUrl().contains("baidu"), 3000));
		main.findViewById(R.id.go_btn).performClick();
		assertTrue(Harness.waitUntil(() -> google.equals(shadowOf(web()).getLastLoadedUrl()), 3000));
		main.findViewById(R.id.refresh_btn).performClick();
		assertTrue(Harness.waitUntil(() -> shadowOf(web()).getReloadInvocations() == 1, 3000));
		main.findViewById(R.id.home_btn).performClick();
		assertTrue(Harness.waitUntil(() -> main.findViewById(R.id.mainGridView).isShown() && !web().isShown(), 3000));
	}

	/** A link to a blocked address is not followed once the blocked list has come in. */
	@Test
	public void blockedAddress() throws Exception {
		openBrowser(main);
		WebViewClient client = shadowOf(web()).getWebViewClient();
		client.shouldOverrideUrlLoading(web(), "http://web.example/b.html");
		assertTrue(Harness.waitUntil(() -> new DatabaseHelper(main).getForbiddenUrls().size() > 0, 8000));
		client.shouldOverrideUrlLoading(web(), "http://blocked.example/x.html");
		assertEquals("http://web.example/b.html", shadowOf(web()).getLastLoadedUrl());
		// A phone link goes to the app that dials, not into the page as a web address.
		client.shouldOverrideUrlLoading(web(), "tel:10086");
		assertEquals("http://web.example/b.html", shadowOf(web()).getLastLoadedUrl());
		Intent dial = Harness.nextStarted();
		assertEquals(Intent.ACTION_VIEW, dial.getAction());
		assertEquals("tel:10086", dial.getDataString());
	}

	/** A page's links sniffed; cloud tasks from sniffed links (file, torrent, magnet) and a clicked one; one opened. */
	@Test
	public void sniffAndCreateCloudTasks() throws Exception {
		CloudListTest.clear();
		String dir = "http://web.example/sniff/";
		WebServices.putFile(dir + "clip.mp4", "a clip".getBytes());
		WebServices.putFile(dir + "movie.torrent", torrent("song.mp3", "a song".getBytes()));
		WebServices.putFile(dir + "page.html", ("<a href='clip.mp4'>a</a> <a href=\"/sniff/movie.torrent\">b</a> <a href='magnet:?xt=urn:btih:"
				+ HASH + "&amp;dn=tune.mp3'>c</a> <a href='next.html'>d</a>").getBytes("UTF-8"));
		openBrowser(main);
		type(R.id.urlEdit, dir + "page.html");
		ListView list = main.findViewById(R.id.browser_web_sniffer_list);
		assertTrue(Harness.waitUntil(() -> list.getChildCount() == 3, 8000));
		assertEquals("发现到 3 个可下载文件", ((TextView) main.findViewById(R.id.browser_web_sniffer_multi_num)).getText().toString());

		for (String name : new String[] { "clip.mp4", "tune.mp3", "movie.torrent" }) {
			ShadowToast.reset();
			item(list, name).findViewById(R.id.snifferitem_download).performClick();
			assertTrue(name, Harness.waitUntil(() -> "创建离线任务成功".equals(Harness.toast()), 8000));
		}
		WebServices.putFile(dir + "notes.pdf", "notes".getBytes());
		shadowOf(web()).getWebViewClient().shouldOverrideUrlLoading(web(), dir + "notes.pdf");
		ShadowToast.reset();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(Harness.waitUntil(() -> "创建离线任务成功".equals(Harness.toast()), 8000));
		List<String> names = new ArrayList<String>();
		for (CloudStore.CloudTask t : CloudStore.tasks(CloudListTest.DEMO)) {
			names.add(t.name);
		}
		assertEquals(Arrays.asList("clip.mp4", "tune.mp3", "song.mp3", "notes.pdf"), names);

		// The created magnet task opens as a BT task.
		item(list, "tune.mp3").performClick();
		Intent bt = Harness.nextStarted();
		assertEquals(BTListActivity.class.getName(), bt.getComponent().getClassName());
		assertEquals(CloudStore.tasks(CloudListTest.DEMO).get(1).id, bt.getLongExtra("mTaskId", 0));
	}

	/** The page script's bridge, called off the UI thread as a WebView does: a task waits for the user's yes, a page source starts the sniff. */
	@Test
	public void pageScriptBridge() throws Exception {
		CloudListTest.clear();
		String url = "http://web.example/sniff/song.mp3";
		WebServices.putFile(url, "a song".getBytes());
		openBrowser(main);
		BrowserFragment.JsController bridge = (BrowserFragment.JsController) shadowOf(web()).getJavascriptInterface(BrowserFragment.JsController.NameSpace);
		fromScript(() -> bridge.addTask("song.mp3", url));
		assertTrue(Harness.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 3000));
		assertTrue(CloudStore.tasks(CloudListTest.DEMO).isEmpty());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(Harness.waitUntil(() -> "创建离线任务成功".equals(Harness.toast()), 8000));

		fromScript(() -> bridge.showSource("<a href='song.mp3'>a</a>"));
		assertTrue(Harness.waitUntil(() -> main.findViewById(R.id.browser_web_sniffer_slide).isShown(), 3000));
	}

	/** Runs a bridge call on a thread of its own and fails on what it throws. */
	private static void fromScript(Runnable call) throws Exception {
		Throwable[] thrown = new Throwable[1];
		Thread thread = new Thread(() -> {
			try {
				call.run();
			} catch (Throwable e) {
				thrown[0] = e;
			}
		});
		thread.start();
		thread.join();
		assertNull(thrown[0]);
	}

	/** A single-file .torrent of data. */
	private static byte[] torrent(String name, byte[] data) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(("d4:infod6:lengthi" + data.length + "e4:name" + name.length() + ":" + name
				+ "12:piece lengthi16384e6:pieces20:").getBytes("UTF-8"));
		out.write(MessageDigest.getInstance("SHA-1").digest(data));
		out.write("ee".getBytes("UTF-8"));
		return out.toByteArray();
	}

	/** Opens the app's input dialog from the field as a touch would, types and presses go. */
	private void type(int field, String text) {
		touch(field);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((TextView) dialog.findViewById(R.id.inputEdit)).setText(text);
		dialog.findViewById(R.id.button_go).performClick();
		// The page loads from the dialog's dismiss listener, which the main looper runs.
		Harness.waitUntil(() -> !dialog.isShowing(), 3000);
	}

	private void touch(int field) {
		main.findViewById(field).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		Harness.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 3000);
	}

	private static BrowserFragment openBrowser(XlShareActivity activity) {
		activity.findViewById(R.id.searchResourceBtn).performClick();
		assertTrue(Harness.waitUntil(() -> activity.mBrowserFragment != null && activity.mBrowserFragment.isVisible(), 5000));
		shadowOf((WebView) activity.findViewById(R.id.mainWebView)).performSuccessfulPageLoadClientCallbacks();
		return activity.mBrowserFragment;
	}

	private WebView web() {
		return main.findViewById(R.id.mainWebView);
	}

	private static String nav(String title, String url) {
		return "<tabs><tab_info><type>3</type><title>" + title + "</title><icon></icon><page_url>" + url
				+ "</page_url></tab_info></tabs>";
	}

	/** The shown child of a list or grid whose texts hold text, or null. */
	private static View item(ViewGroup list, String text) {
		for (int i = 0; i < list.getChildCount(); i++) {
			if (Harness.texts(list.getChildAt(i)).contains(text)) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	private static void clickItem(AdapterView<?> list, String text) {
		View row = item(list, text);
		assertNotNull(text, row);
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
	}
}
