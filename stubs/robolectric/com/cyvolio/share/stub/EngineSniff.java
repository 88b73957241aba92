/*
 * Part of the download-engine stand-in (see ShadowDownloadEngine): the natives of this area.
 */
package com.cyvolio.share.stub;

import android.content.Context;
import com.cyvolio.share.createtask.TorrentSeedInfo;
import com.cyvolio.share.service.DownloadEngine;
import com.cyvolio.share.service.TaskInfo;

class EngineSniff {

	static boolean isUrlDownloadable(DownloadEngine engine, String url) {
		throw new UnsupportedOperationException("isUrlDownloadable: not written yet");
	}

	static int nativeGetUrl(DownloadEngine engine, String url) {
		throw new UnsupportedOperationException("nativeGetUrl: not written yet");
	}
}
