package com.cyvolio.share.player.builder;

/**
 * Audio output of XLAndroidMediaPlayer: the native renderer hands decoded PCM here, and the
 * player's controls report start, pause, seek and release.
 */
public interface PlayerCallback {
	public void initAudio(int sampleHz, int channels);

	public void writeAudio(byte[] data, int len);

	public void onStart();

	public void onPause();

	public void onSeek();

	public void release();
}
