package com.cyvolio.share;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import com.cyvolio.share.service.DownloadEngine;
import com.cyvolio.share.service.TaskInfo;
import com.cyvolio.share.stub.WebServices;
import com.cyvolio.share.util.CommonUtils;
import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The local downloads tab over real HTTP downloads with their notifications,
 * the start-up scan of the download folder, the download service's network rules.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalDownloadsTest {
	private XlShareActivity main;
	private DownloadEngine engine;
	private ListView list;

	@Before
	public void setUp() throws Exception {
		Harness.app();
	}

	/** Signs in and opens the local downloads tab. */
	private void localTab() throws Exception {
		main = (XlShareActivity) Harness.signIn("demo@example.com", "demo1234");
		engine = DownloadEngine.getInstance(main);
		main.findViewById(R.id.textView_menu2).performClick();
		Harness.waitUntil(() -> main.findViewById(R.id.local_file_list) != null, 2000);
		list = main.findViewById(R.id.local_file_list);
	}

	@Test
	public void downloadPauseResumeOpen() throws Exception {
		localTab();
		byte[] movie = new byte[320 * 1024];
		new Random(1).nextBytes(movie);
		WebServices.putFile("http://web.example/dl/movie.mp4", movie);
		WebServices.putFile("http://web.example/dl/notes.txt", "notes".getBytes());
		engine.addDownloadTask("http://web.example/dl/notes.txt", "notes.txt", null, false, true, 5, 0);
		assertTrue(Harness.waitUntil(() -> Harness.texts(list).equals("操作 | notes.txt | 5.0B | 已完成 |"), 10000));
		NotificationManager nm = main.getSystemService(NotificationManager.class);
		assertNotNull(shadowOf(nm).getNotification(1));

		engine.limitdownloadspeed(32);
		engine.addDownloadTask("http://web.example/dl/movie.mp4", "movie.mp4", null, false, true, 0, 0);
		assertTrue(Harness.waitUntil(() -> Harness.texts(list).contains("K/s"), 10000));
		// Leaving the app shows the ongoing notification; coming back takes it away.
		android.app.Instrumentation host = ReflectionHelpers.getField(main, "mInstrumentation");
		host.callActivityOnPause(main);
		assertTrue(Harness.waitUntil(() -> shadowOf(nm).getNotification(0) != null, 5000));
		host.callActivityOnResume(main);
		assertNull(shadowOf(nm).getNotification(0));

		click("movie.mp4");
		assertTrue(Harness.waitUntil(() -> Harness.texts(list).contains("已暂停"), 5000));
		engine.limitdownloadspeed(-1);
		click("movie.mp4");
		assertTrue(Harness.waitUntil(() -> state("movie.mp4") == 3, 10000));
		String dir = engine.getDownloadPath();
		assertArrayEquals(movie, Files.readAllBytes(new File(dir, "movie.mp4").toPath()));

		main.findViewById(R.id.tab_video).performClick();
		assertEquals(1, list.getAdapter().getCount());
		main.findViewById(R.id.tab_all).performClick();
		assertEquals(2, list.getAdapter().getCount());
		click("notes.txt");
		Intent open = Harness.awaitScreen();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(new File(dir, "notes.txt").getPath(), open.getData().getPath());
	}

	@Test
	public void deleteWithFileFromMenuAndBatchWithout() throws Exception {
		localTab();
		WebServices.putFile("http://web.example/dl/a.txt", "a".getBytes());
		WebServices.putFile("http://web.example/dl/b.txt", "b".getBytes());
		engine.addDownloadTask("http://web.example/dl/a.txt", "a.txt", null, false, true, 0, 0);
		engine.addDownloadTask("http://web.example/dl/b.txt", "b.txt", null, false, true, 0, 0);
		assertTrue(Harness.waitUntil(() -> list.getAdapter().getCount() == 2 && state("a.txt") == 3
				&& state("b.txt") == 3, 10000));
		File a = new File(engine.getDownloadPath(), "a.txt"), b = new File(engine.getDownloadPath(), "b.txt");
		// No video among them: the video tab shows its empty hint.
		main.findViewById(R.id.tab_video).performClick();
		assertEquals(View.VISIBLE, main.findViewById(R.id.no_file_toast).getVisibility());
		main.findViewById(R.id.tab_all).performClick();

		// The task's menu: delete, with the file.
		list.getAdapter().getView(position("a.txt"), null, list).findViewById(R.id.accelerate).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.menu_pop3).performClick();
		confirm(true);
		assertTrue(Harness.waitUntil(() -> state("a.txt") == -1 && list.getAdapter().getCount() == 1, 5000));
		assertFalse(a.exists());

		// Batch mode: long press selects, the bottom bar deletes, keeping the file.
		list.getOnItemLongClickListener().onItemLongClick(list, null, position("b.txt"), 0);
		ReflectionHelpers.<android.widget.PopupWindow>getField(fragment(), "popupWindow").getContentView()
				.findViewById(R.id.multip_layout1).performClick();
		confirm(false);
		assertTrue(Harness.waitUntil(() -> engine.getTaskList().isEmpty() && list.getAdapter().getCount() == 0, 5000));
		assertTrue(b.exists());
	}

	@Test
	public void serverErrorFails() throws Exception {
		localTab();
		WebServices.putStatus("http://web.example/dl/gone.mp4", 500);
		engine.addDownloadTask("http://web.example/dl/gone.mp4", "gone.mp4", null, false, true, 0, 0);
		assertTrue(Harness.waitUntil(() -> Harness.texts(list).matches("操作 \\| gone.mp4 \\| .* \\| 下载失败 \\|"), 10000));
	}

	@Test
	public void startupScanRegistersFinishedFiles() throws Exception {
		File dir = new File(CommonUtils.getExternalStoragePath(), "LXDOWNLOAD/DOWNLOAD");
		dir.mkdirs();
		Files.write(new File(dir, "movie.mp4").toPath(), new byte[1000]);
		Files.write(new File(dir, "part.mp4.td").toPath(), new byte[10]);
		File cfg = new File(dir, "part.mp4.cfg");
		Files.write(cfg.toPath(), "{}".getBytes());
		// The first start after installing scans the download folder, then shows the guide.
		Harness.launch(new Intent(RuntimeEnvironment.getApplication(), LoadingActivity.class));
		assertEquals(FirstUseFlipActivity.class.getName(), Harness.awaitScreen().getComponent().getClassName());
		assertTrue(Harness.waitUntil(() -> !cfg.exists(), 5000));
		localTab();
		assertTrue(Harness.waitUntil(() -> Harness.texts(list).equals("操作 | movie.mp4 | 1000.0B | 已完成 |"), 10000));
	}

	@Test
	public void mobileDataPausesDownloadsAndCardEjectWarns() throws Exception {
		localTab();
		// The host's part of the app's startService: the service registers its network receiver.
		XlShareApplication.instance.serviceConnector.service.onStartCommand(new Intent(), 0, 1);
		WebServices.putFile("http://web.example/dl/big.mp4", new byte[128 * 1024]);
		engine.limitdownloadspeed(16);
		engine.addDownloadTask("http://web.example/dl/big.mp4", "big.mp4", null, false, true, 0, 0);
		assertTrue(Harness.waitUntil(() -> state("big.mp4") == 1, 5000));
		Harness.network(false);
		ConnectivityManager cm = main.getSystemService(ConnectivityManager.class);
		main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
				.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, cm.getActiveNetworkInfo()));
		assertTrue(Harness.waitUntil(() -> state("big.mp4") == 2, 5000));
		// With Wi-Fi only set, resuming on mobile data is refused with a warning.
		click("big.mp4");
		assertTrue(Harness.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 5000));
		assertEquals(2, state("big.mp4"));

		main.sendBroadcast(new Intent(Intent.ACTION_MEDIA_EJECT, Uri.parse("file:///sdcard")));
		assertTrue(Harness.waitUntil(() -> "sd卡已拔出，离线下载的本地下载，离线空间功能可能不可用！".equals(Harness.toast()), 5000));
	}

	private LocalFragment fragment() {
		return (LocalFragment) main.getSupportFragmentManager().findFragmentByTag(XlShareActivity.TAB_LOCAL);
	}

	/** The state the app's list holds for the task, -1 when it lists none. */
	private int state(String name) {
		for (TaskInfo t : engine.getTaskList())
			if (name.equals(t.mFileName))
				return t.mTaskState;
		return -1;
	}

	private int position(String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (name.equals(((TaskInfo) list.getAdapter().getItem(i)).mFileName))
				return i;
		throw new AssertionError(name + " not listed");
	}

	private void click(String name) {
		list.performItemClick(null, position(name), 0);
	}

	private void confirm(boolean withFile) {
		Dialog d = ShadowDialog.getLatestDialog();
		((android.widget.CheckBox) d.findViewById(R.id.delFileSelect)).setChecked(withFile);
		d.findViewById(R.id.button1).performClick();
	}
}
