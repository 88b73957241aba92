/*
 * Thin Java face of the native engine: most public methods call one private native method and
 * return its result, and init also passes CommonUtils.getEnvType(). openInstance stores the
 * XLAndroidMediaPlayer that the four notification methods relay to, and each relay does nothing
 * while none is stored. StateChangedNotify drops the stored player after relaying status code 16,
 * so later notifications are ignored until openInstance runs again.
 */
package com.cyvolio.share.player.builder;

import com.cyvolio.share.util.CommonUtils;
import com.cyvolio.share.util.Logger;

public class XLAndroidMediaPlayerEKK{

	Logger logger = new Logger(XLAndroidMediaPlayerEKK.class);
	/**
	 * Only written by openInstance, and by StateChangedNotify on code 16.
	 */
	private XLAndroidMediaPlayer player = null;

	public XLAndroidMediaPlayerEKK() {
	}
	
	public int init(String strFullFileName) {
		int ret = Init(strFullFileName, CommonUtils.getEnvType());
		return ret;
	}
	
	public int openInstance(XLAndroidMediaPlayer player) {
		// Stored before OpenInstanceObj runs, so it remains set even when opening fails.
		this.player = player;

		int ret = OpenInstanceObj();	

		return ret;
	}

	public int loadFromUrl(String loadFullFileName, String strExtParam) {
		int ret = LoadPlayFileFromUrl(loadFullFileName, strExtParam);

		return ret;
	}
	
	public int playMovie()	{
		return PlayMovie();
	}
	
	public long getTaskId() {
		return GetVodTaskId();
	}
	
	public int pausePlayback() {
		int ret = Pause();

		return ret;
	}

	public int closeInstance() {
		int ret = CloseInstanceObj();


		return ret;
	}
	
	public int seek(long pos) {
		int ret = Seek(pos);
		return ret;
	}

	public int getBufferedPercents() {
		int ret = GetBufferedPercents();
		return ret;
	}

	public long getDuration() {
		long ret = GetVideobySecond();
		return ret;
	}
	
	public long getPlayPosition() {
		long ret = GetPlayPosbySecond();
		return ret;
	}
	
	public int loadFromMovieInfo(int nVersion, String loadFullFileName, String strExtParam, String strHash, int nTaskId, int nMovieId, int nItemId, int nSegmentIndex) {
		int ret = LoadPlayFileFromMovieInfo(nVersion, loadFullFileName, strExtParam, strHash, nTaskId, nMovieId, nItemId, nSegmentIndex);
		return ret;
	}

	public int getAudioSampleRate() {
		return GetAudioSampleRate();
	}	

	public int getAudioNumChannels() {
		return GetAudioNumChannels();
	}
	
	public int getDownloadRate() {
		return GetDownloadRateByKbitsPerSec();
	}
	
	public int triggerUICallback(int callBack, int userData) {
		// The native result is discarded and 0 is always returned.
		TriggerUICallback(callBack, userData);
		return 0;
	}
	
	public int getVideoWidth() {
		int ret = GetVideoWidth();
		return ret;
	}
	
	public int getVideoHeight() {
		int ret = GetVideoHeight();
		return ret;
	}


	public void TranslateMessage(int msg, int extra){
		if (null != player) {
        	// postCallback drops the pair if the player's looper thread has no handler yet.
        	player.postCallback(msg, extra);
		}
	}


	public int StateChangedNotify(int nOldState, int nStatusCode, int nStatus) {
		if (null != player) {
			// nStatusCode becomes the new state in mapStatus, and nStatus is widened to long.
			player.notifyStatus(0, nOldState, nStatusCode, 0, nStatus);
		}
		if(16 == nStatusCode)
		{
			player = null;
		}
		return 0;
	}

	public int TransloadingNotify(int downloadRate, int nTransferRate) {
		if (null != player) {
			// The rates are relayed, but notifyTransloading sends its handler an empty what-0
			// message.
			player.notifyTransloading(downloadRate, nTransferRate);
		}
		return 0;
	}

	public int RenderNotify(int nType, byte[] data, int nLen, long pUserData, int nWidth, int nHeight, float nLeft, float nTop, float nRight, float nBottom) {
		if (null != player) {
			// All ten arguments go through unchanged; the player acts only on render types 12, 13
			// and 14.
			player.RenderNotify(nType, data, nLen, pUserData, nWidth, nHeight, nLeft, nTop, nRight, nBottom);
		}
		return 0;
	}

	// ////////////////////////////////////////////////////////////////////////////////////////
	// Native Interface
	// ////////////////////////////////////////////////////////////////////////////////////////

	private native int Init(String lpRootPath, int nEnv);

	private native int OpenInstanceObj();

	private native int LoadPlayFileFromUrl(String fullFileName, String params);

	private native int Pause();

	private native int CloseInstanceObj();

	private native int Seek(long pos);

	private native int GetBufferedPercents();

	private native long GetVideobySecond();

	private native long GetPlayPosbySecond();

	private native int TriggerUICallback(int msg, int extra);
	
	private native int GetVideoWidth();
	
	private native int GetVideoHeight();
	
	private native int LoadPlayFileFromMovieInfo(int nVersion, String url, String strExtParam, String strHash, int nTaskId, int nMovieId, int nItemId, int segmentIndex);

	private native int GetAudioSampleRate();

	private native int GetAudioNumChannels();
	
	private native int GetDownloadRateByKbitsPerSec();
	
	private native long GetVodTaskId();

	private native int PlayMovie();

}
