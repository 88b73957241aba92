package com.cyvolio.share;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.cyvolio.share.service.DownloadEngine;
import com.cyvolio.share.stub.WebServices;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Test helpers: the stand-ins started, the host's part of a run, waiting on the app's threads. */
public final class Harness {
	private Harness() {
	}

	/**
	 * A fresh run of the app: no engine left from an earlier test, the card mounted, Wi-Fi up, the
	 * web-service stand-in started, and what the installer would grant at install time granted.
	 */
	public static Application app() {
		ReflectionHelpers.setStaticField(DownloadEngine.class, "sInstance", null);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		network(true);
		WebServices.start();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.CAMERA);
		// The host's part of binding DownloadService (create, onBind, onServiceConnected) is done by
		// Robolectric itself: surefire passes -Drobolectric.bindRealServices=true.
		return app;
	}

	/** Runs the main looper until the condition holds, letting the app's own threads work meanwhile. */
	public static boolean waitUntil(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	/** Builds an activity as the host would for the intent, through create, start, resume and visible. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T launch(Intent intent) throws ClassNotFoundException {
		Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		return controller.get();
	}

	/** The next activity the app asked the host to start, or null. */
	public static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** The visible texts of a screen, in layout order. */
	public static String texts(Activity activity) {
		StringBuilder out = new StringBuilder();
		collect(activity.getWindow().getDecorView(), out);
		return out.toString().trim();
	}

	private static void collect(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.length() > 0) {
				out.append(text).append(" | ");
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), out);
			}
		}
	}

	/** The visible texts of one view and what it holds, in layout order. */
	public static String texts(View view) {
		StringBuilder out = new StringBuilder();
		collect(view, out);
		return out.toString().trim();
	}

	/**
	 * Signs the user in as a user would, from a fresh login screen: its own fields and button, then
	 * the trial claim's answer as the app routes it (its dialog's button when one shows). Returns
	 * the main screen the app then starts, built; fails when the app does not get there.
	 */
	public static Activity signIn(String user, String password) throws Exception {
		AccountManager.resetInstance();
		while (nextStarted() != null) {
		}
		Activity login = launch(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
		Intent main = logIn(login, user, password);
		if (main == null || !main.getComponent().getClassName().equals(XlShareActivity.class.getName())) {
			throw new AssertionError("sign-in of " + user + " did not reach the main screen: " + main);
		}
		return launch(main);
	}

	/**
	 * Types the account into the login fields on the screen, presses its login button and waits
	 * for the next screen the app starts (see awaitScreen).
	 */
	public static Intent logIn(Activity screen, String user, String password) {
		((TextView) screen.findViewById(R.id.editTextLoginUsername)).setText(user);
		((TextView) screen.findViewById(R.id.editTextLoginPassword)).setText(password);
		screen.findViewById(R.id.buttonLogin).performClick();
		return awaitScreen();
	}

	/**
	 * Waits for the next screen the app starts, pressing the trial dialog's button if it shows
	 * after a login (its texts are printed); null when the app starts none within 10 s.
	 */
	public static Intent awaitScreen() {
		Intent[] next = new Intent[1];
		waitUntil(() -> {
			for (Dialog d : ShadowDialog.getShownDialogs()) {
				if (d.isShowing() && d.findViewById(R.id.see_more_function) != null) {
					System.out.println("   dialog: " + texts(d.getWindow().getDecorView()));
					d.findViewById(R.id.button1).performClick();
				}
			}
			next[0] = nextStarted();
			return next[0] != null;
		}, 10000);
		return next[0];
	}

	/** Whether the main screen shows the tab of this tag. */
	public static boolean tabShown(XlShareActivity main, String tag) {
		android.support.v4.app.Fragment tab = main.getSupportFragmentManager().findFragmentByTag(tag);
		return tab != null && tab.isVisible();
	}

	/** The text of the latest toast, whether made from text or from a view with a message; or null. */
	public static String toast() {
		android.widget.Toast t = ShadowToast.getLatestToast();
		if (t == null) {
			return null;
		}
		View message = t.getView() == null ? null : t.getView().findViewById(R.id.message);
		return message != null ? ((TextView) message).getText().toString() : ShadowToast.getTextOfLatestToast();
	}

	/**
	 * Builds a player screen for the intent as the host would, its video surface created as soon as
	 * the screen has its views (before any answer the app awaits can run on the main looper).
	 */
	@SuppressWarnings("unchecked")
	public static <T extends BasePlayActivity> T launchPlayer(Intent intent) throws ClassNotFoundException {
		Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).create();
		org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(
				(android.view.SurfaceView) controller.get().findViewById(R.id.play_surface)).getFakeSurfaceHolder();
		for (android.view.SurfaceHolder.Callback callback : new java.util.ArrayList<>(holder.getCallbacks())) {
			callback.surfaceCreated(holder);
		}
		return controller.start().postCreate(null).resume().visible().get();
	}

	/** Every media the platform player (and the native player's stand-in) opens lasts this long. */
	public static void mediaDuration(int millis) {
		org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(
				source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(millis, 0));
	}

	/** Puts the device on Wi-Fi (true) or on mobile data (false), as ConnectivityManager reports it. */
	public static void network(boolean wifi) {
		android.net.ConnectivityManager cm = RuntimeEnvironment.getApplication()
				.getSystemService(android.net.ConnectivityManager.class);
		android.net.NetworkInfo.DetailedState on = android.net.NetworkInfo.DetailedState.CONNECTED;
		android.net.NetworkInfo.DetailedState off = android.net.NetworkInfo.DetailedState.DISCONNECTED;
		android.net.NetworkInfo w = org.robolectric.shadows.ShadowNetworkInfo.newInstance(wifi ? on : off,
				android.net.ConnectivityManager.TYPE_WIFI, 0, true, wifi);
		android.net.NetworkInfo m = org.robolectric.shadows.ShadowNetworkInfo.newInstance(wifi ? off : on,
				android.net.ConnectivityManager.TYPE_MOBILE, 0, true, !wifi);
		shadowOf(cm).setNetworkInfo(android.net.ConnectivityManager.TYPE_WIFI, w);
		shadowOf(cm).setNetworkInfo(android.net.ConnectivityManager.TYPE_MOBILE, m);
		shadowOf(cm).setActiveNetworkInfo(wifi ? w : m);
	}

	/**
	 * The host's part of startService, which Robolectric only records: the bound DownloadService
	 * gets the start call the platform would give it (its onStart registers its receivers).
	 */
	public static void startDownloadService() {
		waitUntil(() -> XlShareApplication.instance.serviceConnector.service != null, 5000);
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		XlShareApplication.instance.serviceConnector.service.onStartCommand(started, 0, 1);
	}
}
