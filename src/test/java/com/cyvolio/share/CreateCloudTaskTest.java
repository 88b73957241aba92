package com.cyvolio.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.util.Base64;
import android.widget.EditText;
import com.cyvolio.share.stub.CloudStore;
import com.cyvolio.share.stub.ScanPortalService;
import com.cyvolio.share.stub.WebServices;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** J08 and J09: cloud tasks created from a link, from a .torrent file, and the create-task hub. */
@RunWith(RobolectricTestRunner.class)
public class CreateCloudTaskTest {
	private static final long DEMO = CloudListTest.DEMO;

	@Before
	public void setUp() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Harness.app();
		Harness.network(true);
		CloudListTest.clear();
		Harness.signIn("demo@example.com", "demo1234");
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
}
