package com.cyvolio.share;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import com.cyvolio.share.moreactivity.AboutUsActivity;
import com.cyvolio.share.moreactivity.MemberInfoActivity;
import com.cyvolio.share.moreactivity.SuggestActivity;
import com.cyvolio.share.stub.Accounts;
import com.cyvolio.share.stub.WebServices;
import com.cyvolio.share.update.AppVersion;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rows of the More tab and the screens they open. */
@RunWith(RobolectricTestRunner.class)
public class MoreTabTest {
	private Application app;
	private XlShareActivity main;

	@Before
	public void setUp() {
		app = Harness.app();
	}

	@After
	public void tearDown() {
		Accounts.setVip("demo@example.com", null);
	}

	private View openMoreTab() throws Exception {
		main = (XlShareActivity) Harness.signIn("demo@example.com", "demo1234");
		main.findViewById(R.id.textView_menu3).performClick();
		assertTrue(Harness.waitUntil(() -> Harness.tabShown(main, XlShareActivity.TAB_SETTING), 5000));
		return main.getSupportFragmentManager().findFragmentByTag(XlShareActivity.TAB_SETTING).getView();
	}

	private Activity open(View more, int row, Class<?> screen) throws Exception {
		more.findViewById(row).performClick();
		Intent next = Harness.nextStarted();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return Harness.launch(next);
	}

	@Test
	public void memberInfoShowsNicknameExpiryAndSpace() throws Exception {
		Accounts.setVip("demo@example.com", "20991231");
		View more = openMoreTab();
		assertTrue(Harness.texts(more).contains("演示用户"));
		Activity info = open(more, R.id.trLogin, MemberInfoActivity.class);
		String texts = Harness.texts(info);
		assertTrue(texts, texts.contains("演示用户") && texts.contains("2099-12-31") && texts.contains("/5"));
	}

	@Test
	public void shareHelpFeedbackAbout() throws Exception {
		View more = openMoreTab();
		// Share: a chooser for the bundled picture; coming back from it is reported.
		more.findViewById(R.id.trShare).performClick();
		Intent chooser = Harness.nextStarted();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		File picture = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		try (InputStream asset = app.getAssets().open("sharepic.jpg")) {
			assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(picture.toPath()));
		}
		shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, null);
		assertTrue(Harness.waitUntil(() -> WebServices.requests("pgv.stats.example").stream()
				.anyMatch(r -> "xl_share_forward".equals(r.params.get("u"))), 5000));

		// Help: the cloud tab with its guide.
		more.findViewById(R.id.help_row).performClick();
		String hint = app.getString(R.string.lx_toast_select_task);
		assertTrue(Harness.waitUntil(() -> Harness.tabShown(main, XlShareActivity.TAB_LIXIAN)
				&& Screen.window(hint) != null, 5000));
		PopupWindow guide = shadowOf(app).getLatestPopupWindow();
		assertTrue(guide.isShowing());
		assertTrue(Harness.texts(guide.getContentView()).contains(hint));
		guide.dismiss();

		// Feedback goes out as a report.
		Activity suggest = open(more, R.id.suggest_row, SuggestActivity.class);
		((EditText) suggest.findViewById(R.id.editTextSuggest)).setText("希望支持更多格式");
		suggest.findViewById(R.id.btnSubmitSuggest).performClick();
		assertEquals("感谢您的反馈", Harness.toast());
		assertTrue(suggest.isFinishing());
		assertTrue(Harness.waitUntil(() -> WebServices.requests("pgv.stats.example").stream()
				.anyMatch(r -> "希望支持更多格式".equals(r.params.get("u7"))), 5000));

		// About shows the version.
		Activity about = open(more, R.id.about_row, AboutUsActivity.class);
		assertTrue(Harness.texts(about).contains(AppVersion.getVersionName(app)));
	}
}
