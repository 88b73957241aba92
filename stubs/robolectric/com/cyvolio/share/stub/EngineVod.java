/*
 * Part of the download-engine stand-in (see ShadowDownloadEngine): the natives of this area.
 */
package com.cyvolio.share.stub;

import android.content.Context;
import com.cyvolio.share.createtask.TorrentSeedInfo;
import com.cyvolio.share.service.DownloadEngine;
import com.cyvolio.share.service.TaskInfo;

class EngineVod {

	static int cloadVodtask(DownloadEngine engine, int customType, int original, String dialogName, String serialNo, long fileSize, int transcodingScheme, int bandWidth, long fileType, String playHashValue, String vipSid, String vipType, String additional, long checkFlag) {
		throw new UnsupportedOperationException("cloadVodtask: not written yet");
	}

	static int destroyvodtask(DownloadEngine engine, int taskId) {
		throw new UnsupportedOperationException("destroyvodtask: not written yet");
	}

	static String getUrlHashByUrl(DownloadEngine engine, String url, int length) {
		throw new UnsupportedOperationException("getUrlHashByUrl: not written yet");
	}

	static String getlocalurl(DownloadEngine engine, int taskId) {
		throw new UnsupportedOperationException("getlocalurl: not written yet");
	}

	static int setkankanpath(DownloadEngine engine, String path) {
		throw new UnsupportedOperationException("setkankanpath: not written yet");
	}

	static int createvodtask(DownloadEngine engine, String vodUrl, String userCookie, boolean useVipRes) {
		throw new UnsupportedOperationException("createvodtask: not written yet");
	}

	static String getVodFinalServerHost(DownloadEngine engine, long taskId) {
		throw new UnsupportedOperationException("getVodFinalServerHost: not written yet");
	}

	static int uiNotifyStartPlay(DownloadEngine engine, long taskId) {
		throw new UnsupportedOperationException("uiNotifyStartPlay: not written yet");
	}
}
