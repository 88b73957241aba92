package com.cyvolio.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import com.cyvolio.share.moreactivity.FileSelectActivity;
import com.cyvolio.share.moreactivity.SettingActivity;
import com.cyvolio.share.service.DownloadEngine;
import com.cyvolio.share.stub.WebServices;
import com.cyvolio.share.util.PrefsHelper;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The download settings and the folder picker, taking effect in the engine. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	@Test
	public void countSpeedWifiAndFolder() throws Exception {
		Harness.app();
		XlShareActivity main = (XlShareActivity) Harness.signIn("demo@example.com", "demo1234");
		DownloadEngine engine = DownloadEngine.getInstance(main);
		File movies = new File(engine.getDownloadPath(), "movies");
		movies.mkdirs();
		main.findViewById(R.id.textView_menu2).performClick();
		Harness.waitUntil(() -> main.findViewById(R.id.settingBtn) != null, 2000);
		main.findViewById(R.id.settingBtn).performClick();
		Activity settings = Harness.launch(Harness.nextStarted());
		assertTrue(settings instanceof SettingActivity);

		((Spinner) settings.findViewById(R.id.spinnerNum)).setSelection(2);
		assertTrue(Harness.waitUntil(() -> engine.getDownloadNum() == 3, 2000));

		settings.findViewById(R.id.btnDownSpeed).performClick();
		Dialog speed = ShadowDialog.getLatestDialog();
		((TextView) speed.findViewById(R.id.editTextSpeed)).setText("100");
		speed.findViewById(R.id.button1).performClick();
		assertTrue(Harness.waitUntil(() -> engine.getlimitdownloadspeed() == 100, 2000));
		assertEquals("当前限速：100KB/S", ((TextView) settings.findViewById(R.id.tvDownSpeed)).getText().toString());

		settings.findViewById(R.id.chbNoWifiAutoStop).performClick();
		assertFalse(PrefsHelper.create(main).getBoolean("only_wifi_down", true));

		// The folder picker: into "movies", then save; the next download lands there.
		settings.findViewById(R.id.btnDownPath).performClick();
		FileSelectActivity picker = Harness.launch(Harness.nextStarted());
		ListView folders = picker.getListView();
		assertTrue(Harness.waitUntil(() -> Harness.texts(folders).equals("上一级 | movies |"), 5000));
		folders.performItemClick(null, 1, 1);
		TextView now = picker.findViewById(R.id.tvNowPath);
		assertTrue(Harness.waitUntil(() -> now.getText().toString().equals(movies.getPath()), 5000));
		picker.findViewById(R.id.btnSave).performClick();
		assertTrue(picker.isFinishing());
		assertEquals(movies.getPath() + "/", engine.getDownloadPath());
		WebServices.putFile("http://web.example/dl/song.mp3", "la".getBytes());
		engine.addDownloadTask("http://web.example/dl/song.mp3", "song.mp3", null, false, true, 2, 0);
		assertTrue(Harness.waitUntil(() -> new File(movies, "song.mp3").exists(), 5000));
	}
}
