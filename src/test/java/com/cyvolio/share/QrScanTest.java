package com.cyvolio.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import com.cyvolio.share.remotedownload.RemoteControl;
import com.cyvolio.share.remotedownload.RemoteDevice;
import com.cyvolio.share.remotedownload.RemoteTaskActivity;
import com.cyvolio.share.stub.CloudStore;
import com.cyvolio.share.stub.RemoteService;
import com.cyvolio.share.stub.ScanPortalService;
import com.cyvolio.share.stub.WebServices;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView;

/** QR codes before the camera become cloud tasks, bound devices and device keys. */
@RunWith(RobolectricTestRunner.class)
public class QrScanTest {
	private static final long DEMO = RemoteDownloadTest.DEMO;
	private Application app;

	@Before
	public void setUp() throws Exception {
		app = Harness.app();
		// The scanner's beep, as the platform player opens it.
		Harness.mediaDuration(300);
		RemoteDownloadTest.resetRemote();
		com.google.zxing.client.android.camera.CameraManager.reset();
		CloudListTest.clear();
		Harness.signIn("demo@example.com", "demo1234");
		assertTrue(Harness.waitUntil(() -> RemoteControl.userBindedDeviceType == 1, 5000));
	}

	@After
	public void tearDown() {
		RemoteDownloadTest.resetRemote();
	}

	/** Opens the scanner; the device then creates its preview surface. */
	private Activity scanner(Intent intent) throws Exception {
		Activity a = Harness.launch(intent);
		SurfaceView preview = a.findViewById(R.id.bt_ca_preview);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback c : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks())) {
			c.surfaceCreated(holder);
		}
		return a;
	}

	private Activity scanner(int purpose) throws Exception {
		return scanner(new Intent(app, CameraActivity.class).putExtra("launch_activity_purpose", purpose));
	}

	private static Camera camera() {
		return com.google.zxing.client.android.camera.CameraManager.get().getCamera();
	}

	/** A preview frame (NV21) as the camera delivers it, showing the QR code of text, or nothing. */
	private static byte[] frame(String text) throws Exception {
		Camera.Size s = camera().getParameters().getPreviewSize();
		byte[] f = new byte[s.width * s.height * 3 / 2];
		Arrays.fill(f, (byte) 0xFF);
		if (text != null) {
			int side = Math.min(s.width, s.height) * 3 / 4;
			BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
			int left = (s.width - m.getWidth()) / 2, top = (s.height - m.getHeight()) / 2;
			for (int y = 0; y < m.getHeight(); y++) {
				for (int x = 0; x < m.getWidth(); x++) {
					if (m.get(x, y)) {
						f[(top + y) * s.width + left + x] = 0;
					}
				}
			}
		}
		return f;
	}

	/** Keeps the frame before the camera, as a held-up code is, until done holds. */
	private static boolean hold(byte[] frame, BooleanSupplier done) {
		Camera camera = camera();
		return Harness.waitUntil(() -> {
			shadowOf(camera).invokePreviewCallback(frame);
			return done.getAsBoolean();
		}, 8000);
	}

	private static boolean cloudTask(String url) {
		for (CloudStore.CloudTask t : CloudStore.tasks(DEMO)) {
			if (url.equals(t.url)) {
				return true;
			}
		}
		return false;
	}

	/** Scans text and confirms the download it offers; true once the cloud holds url. */
	private boolean scanAndConfirm(String text, String url) throws Exception {
		Activity a = scanner(-1);
		assertTrue(hold(frame(text), () -> Screen.window("解码成功：" + url) != null));
		Screen.tap("确认下载");
		return Harness.waitUntil(() -> cloudTask(url) && a.isFinishing(), 8000);
	}

	@Test
	public void portalLinkBecomesACloudTask() throws Exception {
		WebServices.putFile("http://web.example/qr/movie.mp4", "movie bytes".getBytes());
		ScanPortalService.put("http://scan.example/c/Q1", "http://web.example/qr/movie.mp4", "movie.mp4");
		// A code the portal does not know is refused, and the same screen then scans again.
		Activity a = scanner(-1);
		assertTrue(hold(frame("http://scan.example/c/Q0"), () -> "识别迅雷二维码失败！".equals(RemoteDownloadTest.toast())));
		assertTrue(hold(frame("http://scan.example/c/Q1"), () -> Screen.window("解码成功：http://web.example/qr/movie.mp4") != null));
		Screen.tap("确认下载");
		assertTrue(Harness.waitUntil(() -> cloudTask("http://web.example/qr/movie.mp4") && a.isFinishing(), 8000));
		assertEquals("创建离线任务成功", RemoteDownloadTest.toast());
	}

	@Test
	public void otherLinksAreResolvedOrTakenAsTheyAre() throws Exception {
		WebServices.putFile("http://web.example/qr/song.mp3", "song bytes".getBytes());
		WebServices.putRedirect("http://web.example/s/7", "http://web.example/qr/song.mp3");
		assertTrue(scanAndConfirm("http://web.example/s/7", "http://web.example/qr/song.mp3"));
		String magnet = "magnet:?xt=urn:btih:00112233445566778899aabbccddeeff00112233&dn=qr.iso";
		assertTrue(scanAndConfirm(magnet, magnet));
	}

	@Test
	public void deviceCodeBindsTheDevice() throws Exception {
		RemoteService.Device d = RemoteService.offer("QRB0X1", RemoteDevice.ERDT_BOX, "电视盒子");
		Activity a = scanner(2);
		assertTrue(hold(frame("QRB0X1"), a::isFinishing));
		assertEquals("绑定设备成功！", RemoteDownloadTest.toast());
		assertEquals(DEMO, d.owner);
	}

	@Test
	public void deviceKeyIsHandedBackAfterAFrameWithoutCode() throws Exception {
		RemoteService.Device d = RemoteService.offer("K3YB0X", RemoteDevice.ERDT_BOX, "电视盒子");
		ActivityController<RemoteBindDeviceActivity> host = Robolectric.buildActivity(RemoteBindDeviceActivity.class).setup();
		Activity wizard = host.get();
		wizard.findViewById(R.id.btn_introduce_ok).performClick();
		wizard.findViewById(R.id.iv_remote_bind_box).performClick();
		wizard.findViewById(R.id.btn_bind_take_td_code).performClick();
		Intent scan = Harness.nextStarted();
		host.pause();
		Activity a = scanner(scan);
		shadowOf(camera()).invokePreviewCallback(frame(null));
		Harness.waitUntil(() -> false, 300);
		assertFalse(a.isFinishing());
		assertTrue(hold(frame("K3YB0X"), a::isFinishing));
		Intent key = shadowOf(a).getResultIntent();
		assertEquals("K3YB0X", key.getStringExtra("device_verify_key"));

		shadowOf(wizard).receiveResult(scan, Activity.RESULT_OK, key);
		host.resume();
		assertEquals(RemoteTaskActivity.class.getName(), Harness.awaitScreen().getComponent().getClassName());
		assertEquals(DEMO, d.owner);
	}
}
