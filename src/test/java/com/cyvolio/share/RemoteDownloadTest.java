package com.cyvolio.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Toast;
import com.cyvolio.share.remotedownload.BindDeviceActivity;
import com.cyvolio.share.remotedownload.RemoteAddTaskActivity;
import com.cyvolio.share.remotedownload.RemoteControl;
import com.cyvolio.share.remotedownload.RemoteDevice;
import com.cyvolio.share.remotedownload.RemoteDeviceActivity;
import com.cyvolio.share.remotedownload.RemoteTask;
import com.cyvolio.share.remotedownload.RemoteTaskActivity;
import com.cyvolio.share.remotedownload.RemoteTaskDefaultDownloadPathActivity;
import com.cyvolio.share.service.DownloadService;
import com.cyvolio.share.stub.Accounts;
import com.cyvolio.share.stub.CloudStore;
import com.cyvolio.share.stub.RemoteService;
import com.cyvolio.share.view.ProgressDialog2;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Binding devices, their tasks, sending a cloud task to one. */
@RunWith(RobolectricTestRunner.class)
public class RemoteDownloadTest {
	static final long DEMO = 10001;
	private Application app;
	private XlShareActivity main;

	@Before
	public void setUp() throws Exception {
		app = Harness.app();
		resetRemote();
		CloudListTest.clear();
		main = (XlShareActivity) Harness.signIn("demo@example.com", "demo1234");
		// The device query that sign-in starts has answered (the user has no device yet).
		assertTrue(Harness.waitUntil(() -> RemoteControl.userBindedDeviceType == 1, 5000));
	}

	@After
	public void tearDown() {
		Accounts.setVip("demo@example.com", null);
		resetRemote();
	}

	/** The library's singleton and the service outlive a test; each test starts them afresh. */
	static void resetRemote() {
		RemoteControl old = ReflectionHelpers.getStaticField(RemoteControl.class, "remoteControl");
		if (old != null) {
			old.stopUpdateTaskTimer();
			old.clearInstance();
		}
		RemoteService.reset();
	}

	static String toast() {
		Toast t = ShadowToast.getLatestToast();
		return t == null ? "" : Harness.texts(t.getView()).replaceAll(" \\|$", "");
	}

	static RemoteService.Device device(String code, String name, long owner) {
		RemoteService.Device d = RemoteService.offer(code, RemoteDevice.ERDT_ROUTER, name);
		d.owner = owner;
		return d;
	}

	private RemoteTaskActivity openTasks(RemoteService.Device d) throws Exception {
		Intent intent = new Intent(app, RemoteTaskActivity.class).putExtra("device_id", d.id)
				.putExtra("device_name", d.name).putExtra("device_type", d.type);
		return Harness.launch(intent);
	}

	private static void menu(ListView list, int row, int item) {
		shadowOf(list).performItemClick(row);
		ShadowDialog.getLatestDialog().findViewById(item).performClick();
	}

	@Test
	public void bindByCodeThenChooseTheDevice() throws Exception {
		RemoteService.Device d = device("R0UT3R", "家里的路由器", 0);
		Activity bind = Harness.launch(new Intent(app, BindDeviceActivity.class));
		((EditText) bind.findViewById(R.id.activateCodeEdit)).setText("R0UT3R");
		bind.findViewById(R.id.activateBtn).performClick();
		assertTrue(Harness.waitUntil(bind::isFinishing, 5000));
		assertEquals("绑定设备成功！", toast());
		assertEquals(DEMO, d.owner);

		Activity devices = Harness.launch(new Intent(app, RemoteDeviceActivity.class));
		ListView list = devices.findViewById(R.id.device_list);
		assertTrue(Harness.waitUntil(() -> Harness.texts(list).contains("家里的路由器 | 上次登录时间"), 5000));
		shadowOf(list).performItemClick(0);
		Intent next = Harness.nextStarted();
		assertEquals(RemoteTaskActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(d.id, next.getIntExtra("device_id", -1));
	}

	@Test
	public void badCodeAndDeviceOfAnotherUserAreRefused() throws Exception {
		RemoteService.Device other = device("N4SBOX", "书房的NAS", 10002);
		Activity bind = Harness.launch(new Intent(app, BindDeviceActivity.class));
		EditText code = bind.findViewById(R.id.activateCodeEdit);
		code.setText("ZZZZZZ");
		bind.findViewById(R.id.activateBtn).performClick();
		assertTrue(Harness.waitUntil(() -> "激活码错误".equals(toast()), 5000));
		code.setText("N4SBOX");
		bind.findViewById(R.id.activateBtn).performClick();
		assertTrue(Harness.waitUntil(() -> "该设备已经绑定到其它用户".equals(toast()), 5000));
		assertEquals(10002, other.owner);
	}

	@Test
	public void pauseResumeAndDeleteATask() throws Exception {
		RemoteService.Device d = device("T4SKS1", "家里的路由器", DEMO);
		RemoteService.createTask(DEMO, d.id, "http://files.example/movie.mkv", null, null);
		ListView list = openTasks(d).findViewById(R.id.task_list);
		assertTrue(Harness.waitUntil(() -> Harness.texts(list).contains("movie.mkv"), 5000));
		menu(list, 0, R.id.startOrPauseRl);
		assertTrue(Harness.waitUntil(() -> Harness.texts(list).contains("已暂停"), 5000));
		assertEquals(RemoteTask.PAUSED, d.tasks.get(0).state);
		menu(list, 0, R.id.startOrPauseRl);
		assertTrue(Harness.waitUntil(() -> !Harness.texts(list).contains("已暂停"), 5000));
		assertEquals(RemoteTask.RUNNING, d.tasks.get(0).state);
		menu(list, 0, R.id.deleteRl);
		ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
		assertTrue(Harness.waitUntil(() -> list.getAdapter().getCount() == 0, 5000));
		assertTrue(d.tasks.isEmpty());
	}

	@Test
	public void multiSelectPausesEveryTaskAndPathsAreListed() throws Exception {
		RemoteService.Device d = device("T4SKS2", "家里的路由器", DEMO);
		RemoteService.createTask(DEMO, d.id, "http://files.example/a.zip", null, null);
		RemoteService.createTask(DEMO, d.id, "magnet:?xt=urn:btih:0123456789abcdef0123456789abcdef01234567", "b", null);
		RemoteTaskActivity screen = openTasks(d);
		ListView list = screen.findViewById(R.id.task_list);
		assertTrue(Harness.waitUntil(() -> list.getAdapter().getCount() == 2, 5000));
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		screen.findViewById(R.id.selectAll).performClick();
		PopupWindow bar = shadowOf(app).getLatestPopupWindow();
		bar.getContentView().findViewById(R.id.multip_layout3).performClick();
		assertTrue(Harness.waitUntil(() -> d.tasks.get(0).state == RemoteTask.PAUSED && d.tasks.get(1).state == RemoteTask.PAUSED, 5000));

		Activity paths = Harness.launch(new Intent(app, RemoteTaskDefaultDownloadPathActivity.class));
		assertTrue(Harness.waitUntil(() -> Harness.texts(paths).contains("/mnt/sda1/downloads/ | /mnt/sda1/movies/"), 5000));
		((EditText) paths.findViewById(R.id.defaultPathEdit)).setText(" /mnt/sda1/movies/ ");
		paths.findViewById(R.id.btnBack).performClick();
		assertEquals("/mnt/sda1/movies/", shadowOf(paths).getResultIntent().getStringExtra("device_path"));
	}

	/** More devices than the screen holds: the popup's list keeps to the popup, so its lower rows scroll into view; picking one without a network ends the connecting. */
	@Test
	public void manyDevicesScrollInThePopup() throws Exception {
		RemoteService.Device d = device("MANY00", "设备0", DEMO);
		for (int i = 1; i < 8; i++) {
			device("MANY0" + i, "设备" + i, DEMO);
		}
		RemoteTaskActivity screen = openTasks(d);
		screen.findViewById(R.id.remoteDevicesRl).performClick();
		ListView list = (ListView) ((ViewGroup) shadowOf(app).getLatestPopupWindow().getContentView()).getChildAt(0);
		// Eight devices and the "add device" row.
		assertTrue(Harness.waitUntil(() -> list.getCount() == 9 && list.getHeight() > 0, 5000));
		assertTrue(list.getHeight() <= ((View) list.getParent()).getHeight());
		assertTrue(list.canScrollVertically(1));
		// Switching device without a network: the refused login closes the connecting dialog.
		DownloadService.netAvailable = false;
		try {
			shadowOf(list).performItemClick(1);
			assertEquals("无网络连接", toast());
			ProgressDialog2 connecting = ReflectionHelpers.getField(screen, "mDialog");
			assertFalse(connecting.isShowing());
		} finally {
			DownloadService.netAvailable = true;
		}
	}

	@Test
	public void channelsFollowMembership() throws Exception {
		Accounts.setVip("demo@example.com", "20991231");
		RemoteService.Device d = device("T4SKS3", "家里的路由器", DEMO);
		RemoteService.createTask(DEMO, d.id, "http://files.example/c.mkv", null, null);
		ListView list = openTasks(d).findViewById(R.id.task_list);
		assertTrue(Harness.waitUntil(() -> list.getAdapter().getCount() == 1, 5000));
		menu(list, 0, R.id.gs);
		assertTrue(Harness.waitUntil(() -> "打开高速通道成功".equals(toast()), 5000));
		assertTrue(d.tasks.get(0).vipOpened);
		Accounts.setVip("demo@example.com", null);
		menu(list, 0, R.id.lx);
		assertTrue(Harness.waitUntil(() -> "离线加速失败".equals(toast()), 5000));
		assertEquals(0, d.tasks.get(0).lxState);
	}

	@Test
	public void offlineDeviceIsListedButNotCommanded() throws Exception {
		RemoteService.Device d = device("0FF1NE", "办公室电脑", DEMO);
		RemoteService.createTask(DEMO, d.id, "http://files.example/d.iso", null, null);
		d.online = false;
		ListView list = openTasks(d).findViewById(R.id.task_list);
		assertTrue(Harness.waitUntil(() -> "登录设备失败,设备不在线".equals(toast()), 5000));
		assertTrue(Harness.waitUntil(() -> Harness.texts(list).contains("d.iso"), 5000));
		menu(list, 0, R.id.startOrPauseRl);
		assertEquals("所选设备不在线", toast());
		assertEquals(RemoteTask.RUNNING, d.tasks.get(0).state);
	}

	@Test
	public void sendACloudTaskFromItsMenuToADeviceBoundOnTheWay() throws Exception {
		RemoteService.Device d = device("SEND01", "家里的路由器", 0);
		CloudStore.add(DEMO, CloudStore.file("movie.mkv", "http://web.example/movie.mkv", "movie".getBytes()));
		LixianFragment cloud = main.mMyFileLiXianFragment;
		cloud.onRefreshMenuItem();
		assertTrue(Harness.waitUntil(() -> Screen.find(cloud.listView, "movie.mkv") != null, 5000));
		View row = Screen.row(cloud.listView, "movie.mkv");
		// The first use of the button explains sending to a device; the second opens the menu.
		row.findViewById(R.id.download_image).performClick();
		row.findViewById(R.id.download_image).performClick();
		Screen.tap("发送到远程设备");
		Intent next = Harness.nextStarted();
		assertEquals(RemoteBindDeviceActivity.class.getName(), next.getComponent().getClassName());

		Activity wizard = Harness.launch(next);
		wizard.findViewById(R.id.iv_remote_bind_router).performClick();
		((EditText) wizard.findViewById(R.id.et_bind_router)).setText("SEND01");
		wizard.findViewById(R.id.btn_bind_router_next).performClick();
		Intent add = Harness.awaitScreen();
		assertEquals(RemoteAddTaskActivity.class.getName(), add.getComponent().getClassName());
		assertEquals(DEMO, d.owner);

		Activity send = Harness.launch(add);
		assertTrue(Harness.texts(send).contains("家里的路由器"));
		send.findViewById(R.id.btn_start_remote_download).performClick();
		assertTrue(Harness.waitUntil(send::isFinishing, 5000));
		assertEquals(Activity.RESULT_OK, shadowOf(send).getResultCode());
		assertEquals("movie.mkv", d.tasks.get(0).name);
		assertEquals("http://web.example/movie.mkv", d.tasks.get(0).url);
	}
}
