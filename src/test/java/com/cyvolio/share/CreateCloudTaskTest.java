package com.cyvolio.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.net.Uri;
import android.content.Intent;
import android.os.Environment;
import android.util.Base64;
import android.widget.EditText;
import com.cyvolio.share.stub.CloudStore;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import com.cyvolio.share.stub.ScanPortalService;
import com.cyvolio.share.stub.WebServices;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Cloud tasks created from a link, from a .torrent file, and the create-task hub. */
@RunWith(RobolectricTestRunner.class)
public class CreateCloudTaskTest {
	private static final long DEMO = CloudListTest.DEMO;

	@Before
	public void setUp() throws Exception {
		Harness.app();
		CloudListTest.clear();
		Harness.signIn("demo@example.com", "demo1234");
	}

	@After
	public void tearDown() {
		CloudListTest.clear();
	}

	/** Types the link into a fresh link screen and creates it; the toast the screen answers with. */
	private static String create(String link) throws Exception {
		Activity screen = Harness.launch(new Intent(RuntimeEnvironment.getApplication(), CreateLxTask.class));
		((EditText) screen.findViewById(R.id.bt_createtask_input)).setText(link);
		ShadowToast.reset();
		screen.findViewById(R.id.bt_createtask_create).performClick();
		Harness.waitUntil(() -> Harness.toast() != null, 5000);
		return Harness.toast();
	}

	private static CloudStore.CloudTask newest() {
		return CloudStore.tasks(DEMO).get(CloudStore.tasks(DEMO).size() - 1);
	}

	@Test
	public void linkOfEveryKind() throws Exception {
		byte[] movie = "a short movie".getBytes();
		WebServices.putFile("http://web.example/files/movie.mp4", movie);
		WebServices.putRedirect("http://web.example/go/movie", "http://web.example/files/movie.mp4");
		assertEquals("创建离线任务成功", create("http://web.example/go/movie"));
		assertEquals("movie.mp4", newest().name);
		assertEquals(movie.length, newest().size);

		assertEquals("创建离线任务成功", create("ed2k://|file|song%20one.mp3|4096|0123456789ABCDEF0123456789ABCDEF|/"));
		assertEquals("song one.mp3", newest().name);
		assertEquals(4096, newest().size);

		assertEquals("创建离线任务成功", create("magnet:?xt=urn:btih:0123456789abcdef0123456789abcdef01234567&dn=show&xl=99"));
		assertEquals("0123456789ABCDEF0123456789ABCDEF01234567", newest().infoHash);

		WebServices.putFile("http://web.example/files/notes.txt", "notes".getBytes());
		String inner = "AAhttp://web.example/files/notes.txtZZ";
		assertEquals("创建离线任务成功", create("thunder://" + Base64.encodeToString(inner.getBytes(), Base64.NO_WRAP)));
		assertEquals("notes.txt", newest().name);

		WebServices.putFile("http://web.example/files/code.zip", "zip".getBytes());
		ScanPortalService.put("http://scan.example/c/abc", "http://web.example/files/code.zip", "code.zip");
		assertEquals("创建离线任务成功", create("http://scan.example/c/abc"));
		assertEquals("code.zip", newest().name);
		assertEquals(5, CloudStore.tasks(DEMO).size());
	}

	@Test
	public void existingAndMalformedLinksAreRefused() throws Exception {
		WebServices.putFile("http://web.example/files/a.txt", "a".getBytes());
		assertEquals("创建离线任务成功", create("http://web.example/files/a.txt"));
		assertEquals("任务已存在", create("http://web.example/files/a.txt"));
		assertEquals("链接输入不完整或者不正确", create("ed2k://|file|broken|/"));
		assertEquals("下载url不合法", create("just some words"));
		assertEquals(1, CloudStore.tasks(DEMO).size());
	}

	/** Writes the files under dir/name as a client that made the torrent holds them, and dir/name.torrent. */
	static File torrent(File dir, String name, String[] paths, byte[][] data) throws Exception {
		ByteArrayOutputStream all = new ByteArrayOutputStream(), files = new ByteArrayOutputStream();
		for (int i = 0; i < paths.length; i++) {
			File f = new File(new File(dir, name), paths[i]);
			f.getParentFile().mkdirs();
			Files.write(f.toPath(), data[i]);
			all.write(data[i]);
			files.write(("d6:lengthi" + data[i].length + "e4:pathl" + paths[i].length() + ":" + paths[i] + "ee").getBytes());
		}
		ByteArrayOutputStream pieces = new ByteArrayOutputStream();
		byte[] bytes = all.toByteArray();
		for (int at = 0; at < bytes.length; at += 16384) {
			pieces.write(MessageDigest.getInstance("SHA-1").digest(Arrays.copyOfRange(bytes, at, Math.min(bytes.length, at + 16384))));
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(("d4:infod5:filesl" + files + "e4:name" + name.length() + ":" + name + "12:piece lengthi16384e6:pieces"
				+ pieces.size() + ":").getBytes());
		out.write(pieces.toByteArray());
		out.write("ee".getBytes());
		File torrent = new File(dir, name + ".torrent");
		Files.write(torrent.toPath(), out.toByteArray());
		return torrent;
	}

	@Test
	public void torrentBrowsedScannedOrOpened() throws Exception {
		File bt = new File(Environment.getExternalStorageDirectory(), "bt");
		torrent(bt, "show", new String[] { "part1.mp4", "part2.txt" }, new byte[][] { new byte[40000], "notes".getBytes() });
		Activity screen = Harness.launch(new Intent(RuntimeEnvironment.getApplication(), CreateLxBtTask.class));
		Screen.tap("bt/");
		Screen.tap("show.torrent");
		Screen.tap("下载");
		assertTrue(Harness.waitUntil(screen::isFinishing, 5000));
		assertEquals("创建离线任务成功", Harness.toast());
		assertEquals("show", newest().name);
		assertEquals(8, newest().state);
		assertEquals("part2.txt", newest().subFiles.get(1).name);
		assertTrue(Arrays.equals("notes".getBytes(), newest().subFiles.get(1).data));

		// A scan finds it again; the cloud holds it already.
		screen = Harness.launch(new Intent(RuntimeEnvironment.getApplication(), CreateLxBtTask.class));
		screen.findViewById(R.id.operating_btn).performClick();
		Screen.tap("show.torrent");
		Screen.tap("下载");
		assertTrue(Harness.waitUntil(() -> "任务已存在".equals(Harness.toast()), 5000));

		// A .torrent file opened from elsewhere.
		File clip = new File(bt, "clip.torrent");
		Files.write(clip.toPath(), ("d4:infod6:lengthi5e4:name8:clip.mp412:piece lengthi16384e6:pieces20:"
				+ "01234567890123456789ee").getBytes());
		screen = Harness.launch(new Intent(Intent.ACTION_VIEW, Uri.fromFile(clip)).setClass(RuntimeEnvironment.getApplication(), CreateLxBtTask.class));
		Screen.tap("下载");
		assertTrue(Harness.waitUntil(screen::isFinishing, 5000));
		assertEquals("clip.mp4", newest().name);
		// No seed holds it yet: the cloud waits for sources.
		assertEquals(1, newest().state);
	}

	@Test
	public void hubOpensTheCreators() throws Exception {
		Activity hub = Harness.launch(new Intent(RuntimeEnvironment.getApplication(), CreateLxTaskHomepage.class));
		hub.findViewById(R.id.layout_input).performClick();
		assertEquals(CreateLxTask.class.getName(), Harness.nextStarted().getComponent().getClassName());
		hub.findViewById(R.id.layout_addbt).performClick();
		assertEquals(CreateLxBtTask.class.getName(), Harness.nextStarted().getComponent().getClassName());
		hub.findViewById(R.id.layout_addqrcode).performClick();
		assertEquals(CameraActivity.class.getName(), Harness.nextStarted().getComponent().getClassName());
	}
}
