package com.cyvolio.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import com.cyvolio.share.service.DownloadEngine;
import com.cyvolio.share.stub.WebServices;
import com.cyvolio.share.update.AppVersion;
import com.cyvolio.share.util.CrashHandler;
import com.cyvolio.share.util.PrefsHelper;
import java.io.File;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Crash reports and statistics reports reaching their servers (play statistics: CloudPlayTest). */
@RunWith(RobolectricTestRunner.class)
public class ReportsTest {
	private Application app;

	@Before
	public void setUp() {
		app = Harness.app();
	}

	@Test
	public void crashReportWrittenThenSentAtNextStart() throws Exception {
		// The crash: the handler the application installed takes the uncaught exception. (Its
		// last step, ending the process, is the platform's.)
		ReflectionHelpers.callInstanceMethod(CrashHandler.getInstance(), "handleException",
				ClassParameter.from(Throwable.class, new IllegalStateException("disk full")));
		File dir = new File(ReflectionHelpers.<String>getField(CrashHandler.getInstance(), "crashLogDir"));
		File[] reports = dir.listFiles((d, name) -> name.startsWith("crash-") && name.endsWith(".cr"));
		assertEquals(1, reports.length);

		// The next start (not a first install) sends it and removes it.
		PrefsHelper.create(app).putInt(LoadingActivity.CURRENT_VERSION, AppVersion.getVersionCode(app));
		Harness.launch(new Intent(app, LoadingActivity.class));
		WebServices.Request[] sent = new WebServices.Request[1];
		assertTrue(Harness.waitUntil(() -> (sent[0] = WebServices.requests("crashreport.example").stream()
				.filter(r -> new String(r.body).contains("EXEPTION=disk full")).findFirst().orElse(null)) != null, 5000));
		assertEquals("POST", sent[0].method);
		assertEquals(AppVersion.getVersionName(app), sent[0].header("version"));
		assertTrue(Harness.waitUntil(() -> !reports[0].exists(), 5000));
	}

	@Test
	public void mainScreenReportsGoThroughTheEngine() throws Exception {
		Harness.signIn("demo@example.com", "demo1234");
		String peer = DownloadEngine.getInstance(app).getPeerId();
		assertTrue(Harness.waitUntil(() -> has("pgv.stats.example", "u", "pgv_base_online", peer)
				&& has("pgv.stats.example", "u", "xl_share_qd", null), 5000));
	}

	private static boolean has(String host, String key, String value, String peer) {
		List<WebServices.Request> list = WebServices.requests(host);
		return list.stream().anyMatch(r -> value.equals(r.params.get(key)) && (peer == null || peer.equals(r.params.get("u1"))));
	}
}
