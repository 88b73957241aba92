package com.cyvolio.share.player;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.cyvolio.share.player.builder.PlayerCallback;
import com.cyvolio.share.player.builder.XLAndroidMediaPlayer;
import com.cyvolio.share.util.AppConfig;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Drives XLAndroidMediaPlayer for XLMediaPlayActivity. State changes reach the handler through the
 * player's status messages (-10, 3, 4, 5, 12, 16, 519); once a second message 101 carries
 * playedTime, bufferedTime (seconds) and downloadSpeed (kbit/s). Decoded audio goes to an
 * AudioTrack.
 */
public class MultiFunPlayer {
	private XLAndroidMediaPlayer player;
	private Handler handler;
	private int startSec;
	private Timer progressTimer;
	private AudioTrack audioTrack;

	public MultiFunPlayer(Handler handler, int startSec, String url, String cookie) {
		this.handler = handler;
		this.startSec = startSec;
		player = new XLAndroidMediaPlayer();
		player.setMessageHandler(handler);
		player.setCallback(audioOutput);
		int ret = player.open(AppConfig.tempDirPath);
		if (ret == 0) {
			ret = player.play();
		}
		if (ret == 0) {
			ret = player.loadFile(url, cookie);
		}
		if (ret != 0) {
			handler.obtainMessage(-10, ret, 0).sendToTarget();
		}
	}

	public void start() {
		player.start2();
		if (startSec > 0) {
			player.seekTo(startSec);
			startSec = 0;
		}
		if (progressTimer == null) {
			progressTimer = new Timer();
			progressTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					long duration = player.getDuration();
					Message msg = handler.obtainMessage(101);
					Bundle bundle = new Bundle();
					bundle.putInt("playedTime", (int) player.getPosition());
					bundle.putInt("bufferedTime", (int) (player.getBufferedPercent() * duration / 100));
					bundle.putInt("downloadSpeed", player.getDownloadRate());
					msg.setData(bundle);
					msg.sendToTarget();
				}
			}, 1000, 1000);
		}
	}

	public void pause() {
		player.pause();
	}

	public void resume() {
		player.start2();
	}

	public void seekTo(int second) {
		player.seekTo(second);
	}

	/**
	 * Stops the progress messages and closes the native instance, which answers with message 16.
	 */
	public void release() {
		if (progressTimer != null) {
			progressTimer.cancel();
			progressTimer = null;
		}
		player.stop();
	}

	public long getDuration() {
		return player.getDuration();
	}

	public int getVideoWidth() {
		return player.getVideoWidth();
	}

	public int getVideoHeight() {
		return player.getVideoHeight();
	}

	public long getTaskId() {
		return player.getTaskId();
	}

	/** Audio output: the native renderer hands decoded 16-bit PCM here. */
	private final PlayerCallback audioOutput = new PlayerCallback() {
		@Override
		public synchronized void initAudio(int sampleHz, int channels) {
			releaseAudio();
			int config = channels == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
			int size = AudioTrack.getMinBufferSize(sampleHz, config, AudioFormat.ENCODING_PCM_16BIT);
			audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleHz, config, AudioFormat.ENCODING_PCM_16BIT,
					Math.max(size, 4096), AudioTrack.MODE_STREAM);
			audioTrack.play();
		}

		@Override
		public synchronized void writeAudio(byte[] data, int len) {
			if (audioTrack != null) {
				audioTrack.write(data, 0, len);
			}
		}

		@Override
		public synchronized void onStart() {
			if (audioTrack != null) {
				audioTrack.play();
			}
		}

		@Override
		public synchronized void onPause() {
			if (audioTrack != null) {
				audioTrack.pause();
			}
		}

		@Override
		public synchronized void onSeek() {
			if (audioTrack != null) {
				audioTrack.flush();
			}
		}

		@Override
		public synchronized void release() {
			releaseAudio();
		}

		private void releaseAudio() {
			if (audioTrack != null) {
				audioTrack.release();
				audioTrack = null;
			}
		}
	};
}
