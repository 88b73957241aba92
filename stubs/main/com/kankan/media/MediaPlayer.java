/*
 * Stand-in for the outside media SDK's player (com.kankan.media), which is not available here. It
 * has the members KanKanPlayActivity uses and hands the work on to android.media.MediaPlayer. Like
 * the SDK it reports onInfo 701 / 702 around buffering (extra 1 after a seek, 2 for rebuffering)
 * and 1002 once the input is open, right before onPrepared; a seek buffers (701, extra 1) until it
 * completes (702); buffering progress while stalled goes to the OnPlaybackBufferingUpdateListener.
 */
package com.kankan.media;

import android.view.SurfaceHolder;

import java.io.IOException;

public class MediaPlayer {
	public interface OnPreparedListener {
		void onPrepared(MediaPlayer mp);
	}

	public interface OnCompletionListener {
		void onCompletion(MediaPlayer mp);
	}

	public interface OnBufferingUpdateListener {
		void onBufferingUpdate(MediaPlayer mp, int percent);
	}

	public interface OnPlaybackBufferingUpdateListener {
		void onPlaybackBufferingUpdate(MediaPlayer mp, int percent);
	}

	public interface OnSeekCompleteListener {
		void onSeekComplete(MediaPlayer mp);
	}

	public interface OnVideoSizeChangedListener {
		void onVideoSizeChanged(MediaPlayer mp, int width, int height);
	}

	public interface OnErrorListener {
		boolean onError(MediaPlayer mp, int what, int extra);
	}

	public interface OnInfoListener {
		boolean onInfo(MediaPlayer mp, int what, int extra);
	}

	public static final int MEDIA_INFO_BUFFERING_START = 701;
	public static final int MEDIA_INFO_BUFFERING_END = 702;
	public static final int MEDIA_INFO_INPUT_OPENED = 1002;

	private final android.media.MediaPlayer player = new android.media.MediaPlayer();
	private OnPlaybackBufferingUpdateListener playbackBufferingListener;
	private OnBufferingUpdateListener bufferingListener;
	private OnInfoListener infoListener;
	private boolean buffering = false;
	private boolean seeked = false;

	public MediaPlayer() {
		player.setOnBufferingUpdateListener(new android.media.MediaPlayer.OnBufferingUpdateListener() {
			@Override
			public void onBufferingUpdate(android.media.MediaPlayer mp, int percent) {
				if (bufferingListener != null) {
					bufferingListener.onBufferingUpdate(MediaPlayer.this, percent);
				}
				if (buffering && playbackBufferingListener != null) {
					playbackBufferingListener.onPlaybackBufferingUpdate(MediaPlayer.this, percent);
				}
			}
		});
		player.setOnInfoListener(new android.media.MediaPlayer.OnInfoListener() {
			@Override
			public boolean onInfo(android.media.MediaPlayer mp, int what, int extra) {
				if (what == MEDIA_INFO_BUFFERING_START) {
					buffering = true;
					extra = seeked ? 1 : 2;
				} else if (what == MEDIA_INFO_BUFFERING_END) {
					buffering = false;
					extra = seeked ? 1 : 2;
					seeked = false;
				}
				return infoListener != null && infoListener.onInfo(MediaPlayer.this, what, extra);
			}
		});
	}

	public void setOnPlaybackBufferingUpdateListener(OnPlaybackBufferingUpdateListener listener) {
		playbackBufferingListener = listener;
	}

	public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
		bufferingListener = listener;
	}

	public void setOnInfoListener(OnInfoListener listener) {
		infoListener = listener;
	}

	public void setOnPreparedListener(final OnPreparedListener listener) {
		player.setOnPreparedListener(new android.media.MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(android.media.MediaPlayer mp) {
				if (infoListener != null) {
					infoListener.onInfo(MediaPlayer.this, MEDIA_INFO_INPUT_OPENED, 0);
				}
				listener.onPrepared(MediaPlayer.this);
			}
		});
	}

	public void setOnCompletionListener(final OnCompletionListener listener) {
		player.setOnCompletionListener(new android.media.MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(android.media.MediaPlayer mp) {
				listener.onCompletion(MediaPlayer.this);
			}
		});
	}

	public void setOnSeekCompleteListener(final OnSeekCompleteListener listener) {
		player.setOnSeekCompleteListener(new android.media.MediaPlayer.OnSeekCompleteListener() {
			@Override
			public void onSeekComplete(android.media.MediaPlayer mp) {
				if (seeked && !buffering && infoListener != null) {
					infoListener.onInfo(MediaPlayer.this, MEDIA_INFO_BUFFERING_END, 1);
				}
				seeked = false;
				listener.onSeekComplete(MediaPlayer.this);
			}
		});
	}

	public void setOnVideoSizeChangedListener(final OnVideoSizeChangedListener listener) {
		player.setOnVideoSizeChangedListener(new android.media.MediaPlayer.OnVideoSizeChangedListener() {
			@Override
			public void onVideoSizeChanged(android.media.MediaPlayer mp, int width, int height) {
				listener.onVideoSizeChanged(MediaPlayer.this, width, height);
			}
		});
	}

	public void setOnErrorListener(final OnErrorListener listener) {
		player.setOnErrorListener(new android.media.MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(android.media.MediaPlayer mp, int what, int extra) {
				return listener.onError(MediaPlayer.this, what, extra);
			}
		});
	}

	public void setAudioStreamType(int streamType) {
		player.setAudioStreamType(streamType);
	}

	public void setDisplay(SurfaceHolder holder) {
		player.setDisplay(holder);
	}

	public void setScreenOnWhilePlaying(boolean screenOn) {
		player.setScreenOnWhilePlaying(screenOn);
	}

	public void setDataSource(String path) throws IOException {
		player.setDataSource(path);
	}

	public void prepareAsync() {
		player.prepareAsync();
	}

	public void start() {
		player.start();
	}

	public void pause() {
		player.pause();
	}

	public void stop() {
		player.stop();
	}

	public void reset() {
		buffering = false;
		seeked = false;
		player.reset();
	}

	public void release() {
		player.release();
	}

	public void seekTo(int msec) {
		seeked = true;
		if (infoListener != null) {
			infoListener.onInfo(this, MEDIA_INFO_BUFFERING_START, 1);
		}
		player.seekTo(msec);
	}

	public boolean isPlaying() {
		return player.isPlaying();
	}

	public int getCurrentPosition() {
		return player.getCurrentPosition();
	}

	public int getDuration() {
		return player.getDuration();
	}

	public int getVideoWidth() {
		return player.getVideoWidth();
	}

	public int getVideoHeight() {
		return player.getVideoHeight();
	}
}
