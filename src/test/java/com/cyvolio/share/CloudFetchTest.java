package com.cyvolio.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import com.cyvolio.share.service.DownloadEngine;
import com.cyvolio.share.stub.Accounts;
import com.cyvolio.share.stub.CloudStore;
import com.cyvolio.share.stub.EngineVod;
import com.cyvolio.share.stub.WebServices;
import com.cyvolio.share.util.AppConfig;
import com.cyvolio.share.util.FreeStrategyManager;
import java.io.File;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A BT task's sub-files, and a cloud file fetched to the phone in the version chosen. */
@RunWith(RobolectricTestRunner.class)
public class CloudFetchTest {
	private static final long DEMO = CloudListTest.DEMO;
	private LixianFragment list;
	private File downloads;
	private CloudStore.CloudTask movie;

	@Before
	public void setUp() {
		Harness.app();
		DownloadFragment.isMultiSelectMode = false;
		CloudListTest.clear();
		CloudStore.CloudTask bt = new CloudStore.CloudTask();
		bt.name = "show";
		bt.url = "magnet:?xt=urn:btih:89ABCDEF0123456789ABCDEF0123456789ABCDEF";
		bt.infoHash = "89ABCDEF0123456789ABCDEF0123456789ABCDEF";
		bt.subFiles.add(CloudStore.file("part1.mp4", null, new byte[4000]));
		bt.subFiles.add(CloudStore.file("part2.txt", null, "notes".getBytes()));
		bt.subFiles.get(1).index = 1;
		CloudStore.add(DEMO, bt);
		movie = CloudListTest.add("movie.mp4", 8);
		WebServices.putFile(EngineVod.versionUrl(movie, 480), "480p".getBytes());
		WebServices.putFile(EngineVod.versionUrl(movie, 720), "720pp".getBytes());
		downloads = new File(DownloadEngine.getInstance(RuntimeEnvironment.getApplication()).getDownloadPath());
		for (String name : new String[] { "part1.mp4", "movie.mp4", "movie720P.flv" }) {
			new File(downloads, name).delete();
		}
	}

	@After
	public void tearDown() {
		Accounts.setVip("demo@example.com", null);
		CloudListTest.clear();
	}

	private ListView signIn() throws Exception {
		list = ((XlShareActivity) Harness.signIn("demo@example.com", "demo1234")).mMyFileLiXianFragment;
		assertTrue(Harness.waitUntil(() -> list.neighborNameView.getText().toString().equals("全部任务(2)")
				&& !FreeStrategyManager.isActiveStage(), 10000));
		return list.listView;
	}

	private static void longPress(ListView view, String name) {
		View row = Screen.row(view, name);
		view.getOnItemLongClickListener().onItemLongClick(view, row, view.getPositionForView(row), 0);
	}

	/** The version dialog for the movie, from its menu (the button's first use explains remote tasks). */
	private void chooseVersion(ListView view) {
		for (int i = 0; i < 2; i++) {
			Screen.row(view, "movie.mp4").findViewById(R.id.download_image).performClick();
		}
		Screen.tap("取回本地");
		assertTrue(Harness.waitUntil(() -> Screen.window("请选择下载的版本?") != null, 5000));
	}

	private boolean fetched(String name, int size) {
		return Harness.waitUntil(() -> new File(downloads, name).length() == size, 10000);
	}

	@Test
	public void btSubFilesOpenedAndFetched() throws Exception {
		signIn();
		Screen.tap("show");
		Screen.tap("show");
		Activity bt = Harness.launch(Harness.nextStarted());
		Screen.tap("part2.txt");
		assertTrue(Harness.waitUntil(() -> Harness.nextStarted() != null, 5000));
		ListView subFiles = bt.findViewById(R.id.list);
		longPress(subFiles, "part1.mp4");
		Screen.tap("part1.mp4");
		Screen.tap("取回本地");
		assertTrue(fetched("part1.mp4", 4000));
	}

	@Test
	public void transcodedVersionsNeedMembership() throws Exception {
		chooseVersion(signIn());
		Screen.tap("流畅(480P)：");
		assertEquals("云转码视频需开通会员才能下载", Harness.toast());
		Screen.tap("原始文件：");
		assertTrue(fetched("movie.mp4", 9));
		// The file's screenshot is kept beside, for the local list.
		assertTrue(Harness.waitUntil(() -> new File(AppConfig.localScreenshotDir, movie.gcid + ".jpg").length() > 0, 5000));
	}

	@Test
	public void memberFetchesTranscodedVersion() throws Exception {
		Accounts.setVip("demo@example.com", "20991231");
		chooseVersion(signIn());
		Screen.tap("高清(720P)：");
		assertTrue(fetched("movie720P.flv", 5));
		assertTrue(Files.readString(new File(downloads, "movie720P.flv").toPath()).equals("720pp"));
	}
}
