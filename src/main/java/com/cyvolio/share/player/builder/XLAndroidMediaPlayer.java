/*
 * Drives playback through one native engine object and turns its notifications into Android
 * messages and audio callbacks. The engine wrapper and libraryLoaded are static, so the first
 * successful open initialises the engine for all instances. An instance then runs play, loadFile
 * or loadMovie, start2 and finally stop, and play registers it as the engine's notification
 * target. Status changes go to the Handler from setMessageHandler and audio goes to the
 * PlayerCallback. postCallback hops onto a private looper thread before calling back into the
 * engine.
 */
package com.cyvolio.share.player.builder;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.cyvolio.share.util.Logger;

public class XLAndroidMediaPlayer {
	Logger logger = new Logger(XLAndroidMediaPlayer.class);

	/**
	 * Created once by open and never cleared; libraryLoaded is never reset either, so later opens
	 * skip Init.
	 */
	private static XLAndroidMediaPlayerEKK nativePlayer = null;
	private static boolean libraryLoaded = false;

	private long duration = 0;
	private long position = 0;
	private int pendingState = 0;
	private int bufferedPercent = 0;
	private String playUrl = null;	
	private boolean prepared = false;	
	private int playState = 1;

	private PlayerCallback callback = null;
	private Handler eventHandler = null;
	private Handler messageHandler = null;
	private MessageThread messageThread = null;

	/**
	 * Set on the first render type 12 and cleared by type 13, play and stop, so audio is set up
	 * once per render start.
	 */
	private int renderStarted = 0;

	private class MessageThread extends Thread {
		public void run() {
			Looper.prepare();
			// Created on this thread after Looper.prepare; until then eventHandler is null and
			// postCallback silently drops messages.
			eventHandler = new Handler() {
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case 1: {
						Bundle mBundle = msg.getData();
						int callBack = mBundle.getInt("callBack");
						int userData = mBundle.getInt("userData");
						dispatchCallback(callBack, userData);
						break;
					}
					}
					super.handleMessage(msg);
				}
			};
			Looper.loop();
			super.run();
		}

		public synchronized void start() {
			super.start();
		}
	}

	public void setCallback(PlayerCallback callback) {
		this.callback = callback;
	}

	public int setMessageHandler(Handler handler) {
		synchronized(this) {
			messageHandler = handler;
			return 0;
		}
	}

	/**
	 * The looper thread unpacks the Bundle in handleMessage, so the engine's triggerUICallback
	 * runs there, not on the caller's thread.
	 */
	public void postCallback(int callBack, int userData) {
		if (eventHandler != null) {
			Message message = eventHandler.obtainMessage(1);
			Bundle mBundle = new Bundle();
			mBundle.putInt("callBack", callBack);
			mBundle.putInt("userData", userData);
			message.setData(mBundle);
			message.sendToTarget();
		}
	}

	// 所有首要状态都在此回调
	public int notifyStatus(int unUsed1, int nOldState, int nStatusCode, int unUsed3, long nStatus)	{
		synchronized(this) {
			if(messageHandler != null)
			{
				// nStatusCode is the new state. Only a result of -1 is dropped, so -10 is sent
				// too, with nStatus cast to int as arg1.
				int msg = mapStatus(nOldState, nStatusCode, nStatus);
				if(-1 != msg)
				{
					logger.debug("it is necessary callback status = "+msg);
					Message message = messageHandler.obtainMessage(msg);
					message.arg1 = (int)nStatus;
					message.sendToTarget();
				}
			}
			return 0;
		}
	}

	// Maps a native state transition (old state -> new state) to the message code sent to the UI
	private int mapStatus(int oldState, int newState, long nStatus) {
		// nStatus 519 wins first, then pairs are tried in order: 4 to 12 gives 12, but 17 to 4
		// gives 13. An unmatched pair gives -1 if nStatus is 0, else -10.
		int ret = -10;

		if(519 == nStatus)
		{
			ret = 519;
		}
		else if(4 == oldState && 12 == newState)
		{
			ret = 12;
		}
		else if(12 == oldState && 4 == newState)
		{
			ret = 4;
		}
		else if(17 == oldState && 4 == newState)
		{
			ret = 13;
		}
		else if(11 == oldState && 3 == newState)
		{
			ret = 3;
		}
		else if(4 == oldState && 5 == newState)
		{
			ret = 5;
		}
		else if(4 == oldState && 13 == newState)
		{
			ret = 13;
		}
		else if(13 == oldState && 4 == newState)
		{
			ret = 4;
		}
		else if(5 == oldState && 4 == newState)
		{
			ret = 4;
		}
		else if(14 == oldState && 16 == newState)
		{
			ret = 16;
		}
		else if(14 == oldState && 519 == newState)
		{
			ret = 519;
		}
		else if(0 == oldState && 11 == newState)
		{
			ret = 11;
		}
		else if(0 == nStatus || 519 == nStatus)
		{
			ret = -1;
		}

		return ret;
	}

	public int notifyTransloading(int downloadRate, int nTransferRate) {
		synchronized(this) {
			if (messageHandler != null) {
				Message message = messageHandler.obtainMessage();
				message.sendToTarget();
			}
			return 0;
		}
	}

	public int RenderNotify(int nType, byte[] data, int nLen, long pUserData, int nWidth, int nHeight, float nLeft, float nTop, float nRight, float nBottom) {
		if (callback != null) {
			if (12 == nType && renderStarted == 0) {
				renderStarted = 1;
				int channel = nativePlayer.getAudioNumChannels();
				int sampleHz = nativePlayer.getAudioSampleRate();
				// Only 1 or 2 channels with a positive rate reach initAudio: 2 channels at 44100
				// does, while 6 channels is skipped. The flag is set either way.
				if ((1 == channel || 2 == channel) && sampleHz > 0) {
					callback.initAudio(sampleHz, channel);
				}
			} else if (14 == nType) {
				callback.writeAudio(data, nLen);
			} else if (13 == nType) {
				renderStarted = 0;
			}
		}
		return 0;
	}

	// ////////////////////////////////////////////////////////////////////////////////////////
	// Java Interface
	// ////////////////////////////////////////////////////////////////////////////////////////

	public int open(String strFullFileName) {
		// thread whose looper dispatches the UI callbacks, started once per instance
		if (null == messageThread) {
			messageThread = new MessageThread();
			messageThread.start();
		}

		// After the first successful init, later calls return 0 at once.
		if (libraryLoaded) {
			return 0;
		}

		if (null == nativePlayer) {
			nativePlayer = new XLAndroidMediaPlayerEKK();
		}

		// On failure libraryLoaded stays false, so the next open retries Init.
		int ret = nativePlayer.init(strFullFileName);
		if (0 == ret) {
			playState = 2;
			libraryLoaded = true;
		}
		return ret;
	}

	public int play() {
		int ret = -1;
		if (libraryLoaded && null != nativePlayer) {
			// reset clears url, duration, position and prepared, so a load must follow play before
			// start2 or the getters return real values. prepared comes back only if openInstance
			// succeeds.
			reset();

			ret = nativePlayer.openInstance(this);
			if (0 == ret) {
				prepared = true;
			}
			renderStarted = 0;
		}

		return ret;
	}

	public int loadFile(String loadFullFileName, String strExtParam) {
		if (!libraryLoaded || !prepared || null == nativePlayer) {
			return 1;
		}
		// Set before the engine call, so it stays set after a failed load and start2's check still
		// passes. The not-ready result here is 1, not -1.
		playUrl = loadFullFileName;

		int ret = nativePlayer.loadFromUrl(loadFullFileName, strExtParam);
		if (0 == ret) {
			playUrl = loadFullFileName;
			playState = 3;
		}

		return ret;
	}

	public int loadMovie(CMoiveInfo cMoiveInfo) {
		if (!libraryLoaded || !prepared || null == nativePlayer) {
			return -1;
		}
		playUrl = cMoiveInfo.url;

		// path goes into the engine's extra-parameter slot; playState is left as is.
		int ret = nativePlayer.loadFromMovieInfo(cMoiveInfo.nVersion,cMoiveInfo.url,cMoiveInfo.path,cMoiveInfo.hash,cMoiveInfo.nTaskId,cMoiveInfo.nMovieId,cMoiveInfo.nItemId,cMoiveInfo.nSegmentIndex);
		return ret;
	}

	public int start2() {
		int ret = -1;
		if (libraryLoaded && playUrl != null && prepared && null != nativePlayer) {
			ret = nativePlayer.playMovie();

			if (0 == ret) {
				playState = 4;
			}

			// onStart fires whenever the guard passes, even if the engine returned an error; pause
			// treats onPause the same way.
			if (callback != null) {
				callback.onStart();
			}
		}
		return ret;
	}

	/**
	 * Unlike the other calls this has no guard, so open must have created the engine first.
	 */
	public long getTaskId()	{
		return nativePlayer.getTaskId();
	}

	public int pause() {
		int ret = -1;
		if (libraryLoaded && playUrl != null && prepared && null != nativePlayer) {
			ret = nativePlayer.pausePlayback();
			if (0 == ret) {
				playState = 5;
			}

			if (callback != null) {
				callback.onPause();
			}
		}
		return ret;		
	}

	public int stop() {
		int ret = 1;
		// The message thread ends with the player.
		if (eventHandler != null) {
			eventHandler.getLooper().quit();
			eventHandler = null;
			messageThread = null;
		}
		if (!libraryLoaded || playUrl == null || null == nativePlayer) {
			return ret;
		}

		// The callback is released before the engine closes. An exception from release is only
		// printed, so closing still goes ahead.
		try {
			if (callback != null) {
				callback.release();
				callback = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		ret = nativePlayer.closeInstance();

		if (0 == ret) {
			playState = 7;
		}

		renderStarted = 0;
		return ret;
	}

	public int seekTo(long pos) {
		int ret = -1;
		if (!libraryLoaded || playUrl == null || !prepared || null == nativePlayer) {
			return ret;
		}

		// Cached once per play. Positions outside 0..duration inclusive get -1 without reaching
		// the engine.
		if (0 == duration) {
			duration = nativePlayer.getDuration();
		}

		if (pos < 0 || pos > duration) {
			return ret;
		}

		ret = nativePlayer.seek(pos);
		if (0 == ret) {
			playState = 6;
		}

		if (callback != null) {
			callback.onSeek();
		}

		return ret;
	}

	public int getBufferedPercent() {
		int ret = -1;
		if (!libraryLoaded || playUrl == null || !prepared || null == nativePlayer) {
			return ret;
		}

		bufferedPercent = nativePlayer.getBufferedPercents();

		return bufferedPercent;
	}

	public long getDuration() {
		long ret = -1;
		if (!libraryLoaded || playUrl == null || !prepared || null == nativePlayer) {
			return ret;
		}

		if (0 == duration) {
			duration = nativePlayer.getDuration();
		}

		ret = duration;
		return ret;
	}

	public long getPosition() {
		long ret = -1;
		if (!libraryLoaded || playUrl == null || !prepared || null == nativePlayer) {
			return ret;
		}

		ret = nativePlayer.getPlayPosition();
		// A reading below 0 or above the cached duration falls back to the last accepted position.
		// While the cache is still 0, before getDuration or seekTo, every positive reading falls
		// back, keeping 0.
		if (ret < 0 || ret > duration) {
			ret = position;
		}

		position = ret;
		return position;
	}

	public int getDownloadRate() {
		int ret = 0;
		if (!libraryLoaded || playUrl == null || !prepared || null == nativePlayer) {
			return ret;
		}

		ret = nativePlayer.getDownloadRate();

		return ret;
	}

	public int getVideoWidth() {
		int ret = -1;
		if (!libraryLoaded || playUrl == null || !prepared || null == nativePlayer) {
			return ret;
		}

		ret = nativePlayer.getVideoWidth();
		return ret;
	}

	public int getVideoHeight() {
		int ret = -1;
		if (!libraryLoaded || playUrl == null || !prepared || null == nativePlayer) {
			return ret;
		}

		ret = nativePlayer.getVideoHeight();
		return ret;
	}

	private void reset() {
		duration = 0;
		position = 0;
		playUrl = null;
		prepared = false;		
		playState = 1;
	}

	private int dispatchCallback(int callBack, int userData) {
		if (!libraryLoaded || null == nativePlayer) {
			return 0;
		}

		nativePlayer.triggerUICallback(callBack, userData);

		return 0;
	}
}
