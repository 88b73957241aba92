package com.cyvolio.share;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import com.cyvolio.share.broadcast.PlayManager;
import com.cyvolio.share.cache.ShareFile;
import com.cyvolio.share.cache.VodClient;
import com.cyvolio.share.service.DownloadEngine;
import com.cyvolio.share.service.TaskInfo;
import com.cyvolio.share.stub.Accounts;
import com.cyvolio.share.stub.CloudStore;
import com.cyvolio.share.stub.EngineVod;
import com.cyvolio.share.stub.StrategyService;
import com.cyvolio.share.stub.WebServices;
import com.cyvolio.share.util.FreeStrategyManager;
import com.cyvolio.share.util.PrefsHelper;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Cloud play from the cloud list and from the play history, the trial limit. */
@RunWith(RobolectricTestRunner.class)
public class CloudPlayTest {
	private static final long DEMO = 10001;
	private XlShareActivity main;
	private CloudStore.CloudTask movie;
	/** The trial seconds the strategy service gives non-members in this test. */
	private int trial = 180;

	@Before
	public void setUp() {
		Harness.app();
		Harness.mediaDuration(60000);
		PrefsHelper.create(RuntimeEnvironment.getApplication()).putBoolean("show_lx_quantity", true);
		byte[] data = new byte[64 * 1024];
		new java.util.Random(7).nextBytes(data);
		movie = CloudStore.add(DEMO, CloudStore.file("movie.mp4", "http://web.example/movie.mp4", data));
		WebServices.putFile(EngineVod.versionUrl(movie, 480), new byte[16 * 1024]);
	}

	@After
	public void tearDown() {
		CloudListTest.clear();
		Accounts.setVip("demo@example.com", null);
		StrategyService.setFreePlayTime(180);
	}

	/** Signs in, opens the cloud tab and plays the movie from the list; returns the player. */
	private BasePlayActivity playFromList(boolean builtInPlayer) throws Exception {
		main = (XlShareActivity) Harness.signIn("demo@example.com", "demo1234");
		// The trial time is what the strategy service answered at sign-in.
		assertTrue(Harness.waitUntil(() -> FreeStrategyManager.getFreePlayTime() == trial, 5000));
		DownloadEngine.sNetworkAvailable = builtInPlayer;
		main.findViewById(R.id.textView_menu1).performClick();
		ListView list = main.findViewById(R.id.list);
		assertTrue(Harness.waitUntil(() -> Harness.texts(list).contains("movie.mp4"), 10000));
		click(list, "movie.mp4");
		return startPlayer(builtInPlayer ? KanKanPlayActivity.class : SystemPlayActivity.class);
	}

	/** The row of the list showing the named task or play record. */
	private static View row(ListView list, String name) {
		return list.getAdapter().getView(position(list, name), null, list);
	}

	private static int position(ListView list, String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof TaskInfo && ((TaskInfo) item).mFileName.equals(name)
					|| item instanceof ShareFile && Uri.decode(((ShareFile) item).fileName).equals(name)) {
				return i;
			}
		}
		throw new AssertionError(name + " is not listed");
	}

	private static void click(ListView list, String name) {
		list.performItemClick(row(list, name), position(list, name), 0);
	}

	/** The player the app starts next: its intent, checked to be for the given screen. */
	private static Intent started(Class<?> expected) {
		Intent next = Harness.awaitScreen();
		assertEquals(expected.getName(), next.getComponent().getClassName());
		return next;
	}

	/** Launches the player the app asked for, gives it its surface, waits until it plays. */
	private BasePlayActivity startPlayer(Class<?> expected) throws Exception {
		BasePlayActivity player = Harness.launchPlayer(started(expected));
		assertTrue(Harness.waitUntil(() -> player.mDurationTime.getText().toString().equals("00:01:00")
				&& player.mSeekBar.getProgress() >= 1, 15000));
		return player;
	}

	@Test
	public void playSwitchQualityAndSavePosition() throws Exception {
		BasePlayActivity player = playFromList(true);
		assertEquals(3, player.mCurPlayMode.getQuality());
		// The quality bar: the 480 copy the media host holds.
		player.findViewById(R.id.play_curr_mode).performClick();
		player.findViewById(R.id.play_module_better_gnr).performClick();
		assertTrue(Harness.waitUntil(() -> WebServices.requests("media.example").stream()
				.anyMatch(r -> r.path.startsWith("/480/")) && player.mSeekBar.getProgress() >= 3, 15000));
		assertEquals(1, player.mCurPlayMode.getQuality());
		// The player's own play statistics for this file reached the statistics service.
		assertTrue(Harness.waitUntil(() -> WebServices.requests("stat.vod.example").stream().anyMatch(r -> "filebuffer".equals(r.params.get("f"))
				&& movie.gcid.equals(r.params.get("gcid")) && "movie.mp4".equals(r.params.get("name")) && "10001".equals(r.params.get("u"))), 5000));

		int played = player.mSeekBar.getProgress();
		player.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(player.isFinishing());
		String key = PlayManager.cachedDisplayName;
		assertTrue(Harness.waitUntil(() -> VodClient.getInstance().queryPlayPosition(key, false) >= played, 10000));
	}

	@Test
	public void trialTimeStopsNonMemberOrExpiredMember() throws Exception {
		StrategyService.setFreePlayTime(trial = 2);
		// A membership whose date has passed counts as none.
		Accounts.setVip("demo@example.com", "20200101");
		BasePlayActivity player = playFromList(false);
		assertTrue(Harness.waitUntil(() -> trialPrompt(player) != null, 10000));
		assertEquals(5, player.mStatus);
		assertEquals("预览剩余时间：0秒", player.mTvTryViedoTime.getText().toString());
		// Its only way on is out of the player.
		trialPrompt(player).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(Harness.waitUntil(player::isFinishing, 5000));
	}

	@Test
	public void memberPlaysOn() throws Exception {
		StrategyService.setFreePlayTime(trial = 2);
		Accounts.setVip("demo@example.com", "20991231");
		BasePlayActivity player = playFromList(false);
		assertTrue(Harness.waitUntil(() -> player.mHasPlayedTime > trial + 1, 15000));
		assertEquals(4, player.mStatus);
		assertEquals(View.GONE, player.mTvTryViedoTime.getVisibility());
		assertEquals(null, trialPrompt(player));
	}

	private static AlertDialog trialPrompt(Activity player) {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing() && d instanceof AlertDialog && Harness.texts(d.getWindow().getDecorView())
					.contains(player.getString(R.string.player_trial_over))) {
				return (AlertDialog) d;
			}
		}
		return null;
	}

	@Test
	public void historyPlayDeleteAndBtSubFiles() throws Exception {
		CloudStore.CloudTask bt = new CloudStore.CloudTask();
		bt.name = "show";
		bt.infoHash = "0123456789ABCDEF0123456789ABCDEF01234567";
		bt.url = "magnet:?xt=urn:btih:" + bt.infoHash;
		for (int i = 0; i < 2; i++) {
			CloudStore.CloudTask ep = CloudStore.file("ep" + i + ".mp4", "bt://" + bt.infoHash + "/" + i, new byte[] { 1, (byte) i });
			ep.index = i;
			bt.subFiles.add(ep);
		}
		CloudStore.add(DEMO, bt);
		main = (XlShareActivity) Harness.signIn("demo@example.com", "demo1234");
		DownloadEngine.sNetworkAvailable = false;
		// The records a player leaves behind (VodPlayMode.start2): the movie and a sub-file of the BT task.
		VodClient vod = VodClient.getInstance();
		assertEquals(0, vod.addPlayRecord(new ShareFile(movie.url, "movie.mp4", "", movie.cid, movie.gcid, movie.size, "")));
		assertEquals(0, vod.addPlayRecord(new ShareFile(bt.subFiles.get(1).url, "ep1.mp4", "", "", "", 2, "")));

		main.findViewById(R.id.textView_menu1).performClick();
		main.findViewById(R.id.titleRelativeLayout1).performClick();
		((ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).performItemClick(null, 4, 4);
		ListView history = main.findViewById(R.id.listView_last_play);
		assertTrue(Harness.waitUntil(() -> Harness.texts(history).contains("movie.mp4")
				&& Harness.texts(history).contains("show"), 10000));

		click(history, "movie.mp4");
		assertEquals(movie.playUrl(), started(SystemPlayActivity.class).getStringExtra("fluency_vod_play_url"));

		// Its menu deletes the record.
		row(history, "movie.mp4").findViewById(R.id.download_image).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.menu_pop4).performClick();
		assertTrue(Harness.waitUntil(() -> !Harness.texts(history).contains("movie.mp4"), 10000));
		assertEquals("删除1项成功", Harness.toast());

		click(history, "show");
		Intent subFiles = Harness.nextStarted();
		assertEquals(VodBTListActivity.class.getName(), subFiles.getComponent().getClassName());
		VodBTListActivity btList = Harness.launch(subFiles);
		ListView files = btList.getListView();
		assertTrue(Harness.waitUntil(() -> Harness.texts(files).contains("ep0.mp4 | ") && Harness.texts(files).contains("ep1.mp4"), 10000));
		row(files, "ep1.mp4").findViewById(R.id.download_image).performClick();
		assertEquals(bt.subFiles.get(1).playUrl(), started(SystemPlayActivity.class).getStringExtra("fluency_vod_play_url"));
	}

	@Test
	public void playAddressNamesTheCloudFile() {
		VodClient vod = VodClient.getInstance();
		String[] ids = { movie.gcid, movie.cid, Long.toHexString(movie.size).toUpperCase() };
		assertArrayEquals(ids, vod.parseVodUrl(movie.playUrl()));
		// Asked for the file behind a play address, the service is sent the ids the address holds.
		ShareFile file = new ShareFile();
		int[] result = { -100 };
		Handler answer = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				result[0] = msg.arg1;
			}
		};
		vod.fetchVodUrlsAsync(movie.playUrl(), "movie.mp4", file, answer);
		assertTrue(Harness.waitUntil(() -> result[0] == 0, 5000));
		List<WebServices.Request> sent = WebServices.requests("api.example");
		WebServices.Request ask = sent.get(sent.size() - 1);
		assertEquals(movie.gcid, ask.params.get("gcid"));
		assertEquals(Long.toString(movie.size), ask.params.get("filesize"));
		assertEquals(movie.cid, file.cid);
		// A name that no address can carry as it is (a space) still gets an answer: the request failed.
		result[0] = -100;
		vod.fetchVodUrlsAsync(movie.playUrl(), "my movie.mp4", new ShareFile(), answer);
		assertTrue(Harness.waitUntil(() -> result[0] == -2, 5000));
	}
}
