/*
 * Stand-in for the native XL media player library behind XLAndroidMediaPlayerEKK, which cannot be
 * had here (registered in robolectric.properties). It opens the media (a local file, or an http
 * address fetched with the cookie given), takes its duration from what the run or test gave
 * Robolectric's media player for that address (ShadowMediaPlayer media info), keeps the play
 * position on the device clock, and reports its state changes through StateChangedNotify as the
 * native side does: opened (11 -> 3), buffering and playing (4 -> 12 -> 4), paused (4 -> 5),
 * resumed (5 -> 4), closed (14 -> 16), played to the end (status 519), failed (-10 with the error).
 * It decodes nothing: no frames and no audio are rendered.
 */
package com.cyvolio.share.stub;

import android.os.SystemClock;
import com.cyvolio.share.player.builder.XLAndroidMediaPlayerEKK;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@Implements(XLAndroidMediaPlayerEKK.class)
public class ShadowXLAndroidMediaPlayerEKK {
	@RealObject
	private XLAndroidMediaPlayerEKK real;

	private boolean loaded, started, playing;
	private long durationMs, positionMs, playingSince, downloadRate;

	@Implementation
	protected int Init(String rootPath, int env) {
		if (rootPath != null)
			new File(rootPath).mkdirs();
		return 0;
	}

	@Implementation
	protected synchronized int OpenInstanceObj() {
		loaded = started = playing = false;
		positionMs = durationMs = downloadRate = 0;
		real.StateChangedNotify(0, 11, 0);
		return 0;
	}

	@Implementation
	protected int LoadPlayFileFromUrl(final String url, final String params) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				load(url, params);
			}
		}, "xl-player-load").start();
		return 0;
	}

	@Implementation
	protected int LoadPlayFileFromMovieInfo(int version, String url, String params, String hash, int taskId, int movieId, int itemId, int segment) {
		return LoadPlayFileFromUrl(url, params);
	}

	private void load(String url, String params) {
		int error = 0;
		long bytes = 0, start = System.currentTimeMillis();
		try {
			if (url.startsWith("http")) {
				HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
				if (params != null)
					c.setRequestProperty("Cookie", params.replaceFirst("^Cookie:", "").trim());
				if (c.getResponseCode() != 200) {
					error = c.getResponseCode();
				} else {
					InputStream in = c.getInputStream();
					byte[] buf = new byte[16384];
					for (int n; (n = in.read(buf)) > 0;)
						bytes += n;
					in.close();
				}
			} else if (!new File(url).isFile()) {
				error = 404;
			}
		} catch (Exception e) {
			error = -1;
		}
		ShadowMediaPlayer.MediaInfo info = error != 0 ? null : ShadowMediaPlayer.getMediaInfo(DataSource.toDataSource(url));
		synchronized (this) {
			if (info == null) {
				real.StateChangedNotify(11, 0, error == 0 ? 415 : error);
				return;
			}
			durationMs = info.duration;
			downloadRate = bytes * 8 / Math.max(1, System.currentTimeMillis() - start);
			loaded = true;
		}
		real.StateChangedNotify(11, 3, 0);
	}

	@Implementation
	protected synchronized int PlayMovie() {
		if (!loaded)
			return -1;
		if (!playing) {
			if (started) {
				real.StateChangedNotify(5, 4, 0);
			} else {
				real.StateChangedNotify(4, 12, 0);
				real.StateChangedNotify(12, 4, 0);
			}
			started = playing = true;
			playingSince = SystemClock.uptimeMillis();
		}
		return 0;
	}

	@Implementation
	protected synchronized int Pause() {
		if (!playing)
			return -1;
		positionMs = position();
		playing = false;
		real.StateChangedNotify(4, 5, 0);
		return 0;
	}

	@Implementation
	protected synchronized int Seek(long second) {
		if (!loaded)
			return -1;
		positionMs = Math.min(second * 1000, durationMs);
		playingSince = SystemClock.uptimeMillis();
		if (playing) {
			real.StateChangedNotify(4, 12, 0);
			real.StateChangedNotify(12, 4, 0);
		}
		return 0;
	}

	@Implementation
	protected synchronized int CloseInstanceObj() {
		playing = loaded = false;
		real.StateChangedNotify(14, 16, 0);
		return 0;
	}

	private long position() {
		return playing ? Math.min(durationMs, positionMs + SystemClock.uptimeMillis() - playingSince) : positionMs;
	}

	/** The play position in seconds; reaching the end stops playing and reports status 519. */
	@Implementation
	protected synchronized long GetPlayPosbySecond() {
		long now = position();
		if (playing && now >= durationMs) {
			positionMs = now;
			playing = false;
			real.StateChangedNotify(4, 14, 519);
		}
		return now / 1000;
	}

	@Implementation
	protected synchronized long GetVideobySecond() {
		return durationMs / 1000;
	}

	@Implementation
	protected synchronized int GetBufferedPercents() {
		return loaded ? 100 : 0;
	}

	@Implementation
	protected synchronized int GetDownloadRateByKbitsPerSec() {
		return (int) downloadRate;
	}

	/** The player fetches by itself; no engine VOD task stands behind it. */
	@Implementation
	protected long GetVodTaskId() {
		return 0;
	}

	@Implementation
	protected int GetVideoWidth() {
		return 0;
	}

	@Implementation
	protected int GetVideoHeight() {
		return 0;
	}

	@Implementation
	protected int GetAudioSampleRate() {
		return 0;
	}

	@Implementation
	protected int GetAudioNumChannels() {
		return 0;
	}

	@Implementation
	protected int TriggerUICallback(int msg, int extra) {
		return 0;
	}
}
