package com.cyvolio.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.SoundPool;
import android.view.View;
import android.widget.CheckBox;
import com.cyvolio.share.moreactivity.SwingActivity;
import com.cyvolio.share.service.DownloadService;
import com.cyvolio.share.stub.CloudStore;
import com.cyvolio.share.stub.WebServices;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

/** Shaking shares the selected cloud tasks and fetches those shared by others; the shake settings. */
@RunWith(RobolectricTestRunner.class)
public class ShakeShareTest {
	static final long DEMO = 10001, FRIEND = 10002;
	private static float reading = 50;

	@Before
	public void setUp() {
		Harness.app();
		DownloadService.netAvailable = true;
		DownloadFragment.isMultiSelectMode = false;
		for (long user : new long[] { DEMO, FRIEND }) {
			for (CloudStore.CloudTask t : CloudStore.tasks(user)) {
				CloudStore.remove(user, t.id);
			}
		}
		// The device has an accelerometer.
		shadowOf(sensors()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
	}

	private static SensorManager sensors() {
		return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
	}

	/** What the accelerometer reports as the device is shaken: where it rests, then far off 120 ms later. */
	private static void shake() throws InterruptedException {
		Sensor sensor = sensors().getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		for (float v : new float[] { reading, -reading }) {
			Thread.sleep(120);
			shadowOf(sensors()).sendSensorEventToListeners(
					SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[] { v, v, v }).build());
		}
		reading = -reading;
	}

	private static LixianFragment cloudList(String user, String password, int tasks) throws Exception {
		LixianFragment list = ((XlShareActivity) Harness.signIn(user, password)).mMyFileLiXianFragment;
		assertTrue(Harness.waitUntil(() -> title(list).equals("全部任务(" + tasks + ")"), 10000));
		return list;
	}

	private static String title(LixianFragment list) {
		return list.neighborNameView.getText().toString();
	}

	/** Long-presses the first task row, which starts multi-select with that task selected. */
	private static void longPressFirst(LixianFragment list) {
		View row = list.listView.getChildAt(1);
		int position = list.listView.getPositionForView(row);
		list.listView.getOnItemLongClickListener().onItemLongClick(list.listView, row, position, position);
		assertTrue(DownloadFragment.isMultiSelectMode);
	}

	/** The host moves the screen to the background (another screen comes on top of it). */
	private static void leave(LixianFragment list) {
		Instrumentation host = ReflectionHelpers.getField(list.hostActivity, "mInstrumentation");
		host.callActivityOnPause(list.hostActivity);
		host.callActivityOnStop(list.hostActivity);
	}

	private static boolean soundPlayed(LixianFragment list) {
		SoundPool pool = ReflectionHelpers.getField(ReflectionHelpers.getField(list, "shakeSoundPlayer"), "soundPool");
		return shadowOf(pool).wasResourcePlayed(R.raw.share);
	}

	@Test
	public void taskSharedByOneUserReachesAnotherByShaking() throws Exception {
		byte[] bytes = "a film shared nearby".getBytes();
		WebServices.putFile("http://web.example/shared.mp4", bytes);
		CloudStore.add(DEMO, CloudStore.file("shared.mp4", "http://web.example/shared.mp4", bytes));
		LixianFragment demo = cloudList("demo@example.com", "demo1234", 1);
		longPressFirst(demo);
		shake();
		assertTrue(Harness.waitUntil(() -> "分享成功".equals(Harness.toast()), 5000));
		assertFalse(DownloadFragment.isMultiSelectMode);
		assertTrue(Harness.waitUntil(() -> soundPlayed(demo), 3000));
		leave(demo);

		LixianFragment friend = cloudList("friend@example.com", "friend1234", 0);
		shake();
		assertTrue(Harness.waitUntil(() -> friend.shakeShareHelper.isDialogShowing(), 5000));
		Screen.tap("shared.mp4");
		assertTrue(Harness.waitUntil(() -> title(friend).equals("全部任务(1)"), 5000));
		assertEquals("已添加到离线任务", Harness.toast());
		assertEquals(CloudStore.tasks(DEMO).get(0).cid, CloudStore.tasks(FRIEND).get(0).cid);
		// Only one user receives a share.
		shake();
		assertTrue(Harness.waitUntil(() -> "附近没有人在分享".equals(Harness.toast()), 5000));
	}

	@Test
	public void shakeWithNothingSelectedSharesNothing() throws Exception {
		CloudStore.add(DEMO, CloudStore.file("notes.txt", "http://web.example/notes.txt", "notes".getBytes()));
		LixianFragment demo = cloudList("demo@example.com", "demo1234", 1);
		longPressFirst(demo);
		Screen.tap("notes.txt");
		int asked = WebServices.requests("share-api.example").size();
		shake();
		assertTrue(Harness.waitUntil(() -> "选中任务后摇一摇手机即可分享".equals(Harness.toast()), 3000));
		assertEquals(asked, WebServices.requests("share-api.example").size());
		assertTrue(DownloadFragment.isMultiSelectMode);
	}

	@Test
	public void shakeSettingsTakeEffect() throws Exception {
		SwingActivity swing = Harness.launch(new Intent(RuntimeEnvironment.getApplication(), SwingActivity.class));
		CheckBox voice = swing.findViewById(R.id.shakeVoiceTip);
		assertTrue(voice.isChecked());
		voice.performClick();
		LixianFragment demo = cloudList("demo@example.com", "demo1234", 0);
		shake();
		assertTrue(Harness.waitUntil(() -> "附近没有人在分享".equals(Harness.toast()), 5000));
		assertFalse(soundPlayed(demo));
		leave(demo);

		swing = Harness.launch(new Intent(RuntimeEnvironment.getApplication(), SwingActivity.class));
		assertFalse(((CheckBox) swing.findViewById(R.id.shakeVoiceTip)).isChecked());
		swing.findViewById(R.id.chbSwingToAccept).performClick();
		cloudList("demo@example.com", "demo1234", 0);
		int asked = WebServices.requests("share-api.example").size();
		shake();
		Harness.waitUntil(() -> false, 500);
		assertEquals(asked, WebServices.requests("share-api.example").size());
	}
}
