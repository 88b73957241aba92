package com.cyvolio.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import com.cyvolio.share.broadcast.PlayManager;
import com.cyvolio.share.service.DownloadEngine;
import com.cyvolio.share.service.TaskInfo;
import com.cyvolio.share.stub.CloudStore;
import com.cyvolio.share.stub.WebServices;
import java.io.File;
import java.nio.file.Files;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Local play with its saved position, the player controls, the native player, subtitles. */
@RunWith(RobolectricTestRunner.class)
public class LocalPlayTest {
	private File dir;

	@Before
	public void setUp() throws Exception {
		Harness.app();
		Harness.mediaDuration(60000);
		// The built-in players need an ARMv7 NEON device.
		DownloadEngine.getInstance(RuntimeEnvironment.getApplication());
		DownloadEngine.sNetworkAvailable = true;
		dir = RuntimeEnvironment.getApplication().getExternalFilesDir("videos");
		Files.write(new File(dir, "clip.mp4").toPath(), new byte[4096]);
	}

	/** Plays dir/clip.mp4 as the app's own local play does; returns the running player. */
	private BasePlayActivity playClip() throws Exception {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		PlayManager.getInstance().playLocal(host, dir.getPath() + "/", "clip.mp4", "", 4096, "");
		return started(KanKanPlayActivity.class);
	}

	private static BasePlayActivity started(Class<?> expected) throws Exception {
		Intent next = Harness.nextStarted();
		assertEquals(expected.getName(), next.getComponent().getClassName());
		BasePlayActivity player = Harness.launchPlayer(next);
		assertTrue(Harness.waitUntil(() -> player.mStatus == 4 && player.mSeekBar.getMax() == 60, 10000));
		return player;
	}

	private static void back(Activity player) {
		player.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void localPlayResumesWhereItStopped() throws Exception {
		XlShareActivity main = (XlShareActivity) Harness.signIn("demo@example.com", "demo1234");
		WebServices.putFile("http://web.example/dl/film.mp4", new byte[8192]);
		DownloadEngine.getInstance(main).addDownloadTask("http://web.example/dl/film.mp4", "film.mp4", null, false, true, 0, 0);
		main.findViewById(R.id.textView_menu2).performClick();
		assertTrue(Harness.waitUntil(() -> main.findViewById(R.id.local_file_list) != null, 5000));
		ListView list = main.findViewById(R.id.local_file_list);
		assertTrue(Harness.waitUntil(() -> Harness.texts(list).matches(".*film.mp4 \\| .* \\| 已完成.*"), 10000));
		tap(list, "film.mp4");
		BasePlayActivity player = started(KanKanPlayActivity.class);
		assertTrue(Harness.waitUntil(() -> player.mSeekBar.getProgress() >= 5, 10000));
		back(player);
		int stopped = player.mPlayingTime;
		Cursor c = main.getContentResolver().query(Uri.parse("content://com.cyvolio.share.provider/normal_local_play_record"),
				null, "vedio_name=?", new String[] { "film.mp4" }, null);
		assertTrue(c.moveToFirst());
		assertEquals(stopped, c.getInt(c.getColumnIndex("play_time")));
		assertEquals(60, c.getInt(c.getColumnIndex("length")));
		c.close();

		tap(list, "film.mp4");
		BasePlayActivity again = started(KanKanPlayActivity.class);
		assertEquals(stopped, again.mBeginTime);
		assertTrue(Harness.waitUntil(() -> again.mSeekBar.getProgress() > 0, 5000));
		assertTrue(again.mSeekBar.getProgress() >= stopped);
	}

	private static void tap(ListView list, String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((TaskInfo) list.getAdapter().getItem(i)).mFileName.equals(name)) {
				list.performItemClick(null, i, 0);
			}
		}
	}

	@Test
	public void playerControls() throws Exception {
		BasePlayActivity player = playClip();
		player.findViewById(R.id.play_start_pause).performClick();
		assertEquals(5, player.mStatus);
		player.findViewById(R.id.play_start_pause).performClick();
		assertEquals(4, player.mStatus);

		int height = player.mSurfaceView.getLayoutParams().height;
		player.findViewById(R.id.play_screen_mode).performClick();
		assertNotEquals(height, player.mSurfaceView.getLayoutParams().height);

		// A slow drag to the right seeks forward, one step a hundredth of the screen and the video.
		int at = player.mSeekBar.getProgress();
		drag(player, 10, 200, 170, 200);
		assertTrue(Harness.waitUntil(() -> player.mPlayingTime >= at + 20, 5000));

		AudioManager audio = player.getSystemService(AudioManager.class);
		int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
		drag(player, 300, 400, 300, 100);
		assertTrue(Harness.waitUntil(() -> audio.getStreamVolume(AudioManager.STREAM_MUSIC) > volume, 5000));
		drag(player, 10, 400, 10, 100);
		assertTrue(Harness.waitUntil(() -> player.getWindow().getAttributes().screenBrightness > 0, 5000));

		int louder = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
		player.findViewById(R.id.voicedown).performClick();
		assertEquals(louder - 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		back(player);
		assertTrue(player.isFinishing());
	}

	/** A finger from (x1, y1) to (x2, y2), moving slowly enough not to fling. */
	private static void drag(Activity player, int x1, int y1, int x2, int y2) {
		long t = SystemClock.uptimeMillis();
		player.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
		for (int i = 1; i <= 10; i++) {
			player.onTouchEvent(MotionEvent.obtain(t, t + i * 100, MotionEvent.ACTION_MOVE,
					x1 + (x2 - x1) * i / 10f, y1 + (y2 - y1) * i / 10f, 0));
		}
		player.onTouchEvent(MotionEvent.obtain(t, t + 1500, MotionEvent.ACTION_UP, x2, y2, 0));
	}

	@Test
	public void nativePlayerByIntent() throws Exception {
		CloudStore.CloudTask f = CloudStore.add(10001, CloudStore.file("trailer.mp4", "http://web.example/trailer.mp4", new byte[2048]));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), XLMediaPlayActivity.class);
		intent.putExtra("play_mode", 2);
		intent.putExtra("fluency_vod_play_url", f.playUrl());
		intent.putExtra("play_file_name", "trailer.mp4");
		intent.putExtra("task_gcid", f.gcid);
		XLMediaPlayActivity player = Harness.launch(intent);
		assertTrue(Harness.waitUntil(() -> player.mStatus == 4 && player.mSeekBar.getProgress() >= 2, 10000));
		assertEquals("00:01:00", player.mDurationTime.getText().toString());
		// A non-member's cloud video counts down its trial time.
		assertTrue(player.mTvTryViedoTime.getText().toString().startsWith("预览剩余时间："));

		player.findViewById(R.id.play_start_pause).performClick();
		assertTrue(Harness.waitUntil(() -> player.mStatus == 5, 5000));
		player.findViewById(R.id.play_start_pause).performClick();
		assertTrue(Harness.waitUntil(() -> player.mStatus == 4, 5000));
		// The size button shows the mode the next tap switches to: suitable -> fill -> origin.
		View size = player.findViewById(R.id.play_screen_mode);
		assertEquals(R.drawable.play_screen_fill_gnr, shadowOf(size.getBackground()).getCreatedFromResId());
		size.performClick();
		assertEquals(R.drawable.play_screen_origin_gnr, shadowOf(size.getBackground()).getCreatedFromResId());

		back(player);
		assertTrue(Harness.waitUntil(player::isFinishing, 5000));
		CloudStore.remove(10001, f.id);
	}

	@Test
	public void subtitlesFollowThePlayingSecond() throws Exception {
		Files.write(new File(dir, "clip.srt").toPath(), ("1\n00:00:01,000 --> 00:00:03,000\n你好\n\n"
				+ "2\n00:00:04,000 --> 00:00:06,000\nSecond line\n\n"
				+ "3\n01:00:00,500 --> 01:00:02,000\nAn hour in\n").getBytes("GBK"));
		BasePlayActivity player = playClip();
		CaptionTextView caption = player.mCaptionTextView;
		assertTrue(Harness.waitUntil(() -> caption.getText().toString().equals("你好\n"), 10000));
		assertTrue(Harness.waitUntil(() -> caption.getText().toString().equals("Second line\n"), 10000));
		Cursor late = SQLiteDatabase.openDatabase(new File(dir, "clip.srt.db").getPath(), null, SQLiteDatabase.OPEN_READONLY)
				.rawQuery("select start, end from caption where content like 'An hour%'", null);
		assertTrue(late.moveToFirst());
		assertEquals(3600500, late.getInt(0));
		assertEquals(3602000, late.getInt(1));
		late.close();
	}
}
