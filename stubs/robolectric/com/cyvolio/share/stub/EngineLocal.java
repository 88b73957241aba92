/*
 * Part of the download-engine stand-in (see ShadowDownloadEngine): the natives of this area.
 */
package com.cyvolio.share.stub;

import android.content.Context;
import com.cyvolio.share.createtask.TorrentSeedInfo;
import com.cyvolio.share.service.DownloadEngine;
import com.cyvolio.share.service.TaskInfo;

class EngineLocal {

	static int addCfgTask(DownloadEngine engine, String path) {
		throw new UnsupportedOperationException("addCfgTask: not written yet");
	}

	static int addFileTask(DownloadEngine engine, String path, String name, long fileSize) {
		throw new UnsupportedOperationException("addFileTask: not written yet");
	}

	static int createtaskbycid(DownloadEngine engine, long fileSize, String gcid, String cid, String path, String localFileName, String cookie, String url, boolean isFromLX, int from) {
		throw new UnsupportedOperationException("createtaskbycid: not written yet");
	}

	static int createtaskbyurl(DownloadEngine engine, String url, String path, String localFileName, String cookie, boolean useProxyServer, boolean startpos, long filesize, String o_gcid, int from, String cid) {
		throw new UnsupportedOperationException("createtaskbyurl: not written yet");
	}

	static int destroytask(DownloadEngine engine, int taskId, boolean deleteFile) {
		throw new UnsupportedOperationException("destroytask: not written yet");
	}

	static int getAllTasks(DownloadEngine engine) {
		throw new UnsupportedOperationException("getAllTasks: not written yet");
	}

	static int gettaskrunningstatus(DownloadEngine engine, int taskId) {
		throw new UnsupportedOperationException("gettaskrunningstatus: not written yet");
	}

	static int pausetask(DownloadEngine engine, int taskId) {
		throw new UnsupportedOperationException("pausetask: not written yet");
	}

	static int resumetask(DownloadEngine engine, int taskId) {
		throw new UnsupportedOperationException("resumetask: not written yet");
	}

	static int setdownloadnum(DownloadEngine engine, int num) {
		throw new UnsupportedOperationException("setdownloadnum: not written yet");
	}

	static int setdownloadpath(DownloadEngine engine, String path) {
		throw new UnsupportedOperationException("setdownloadpath: not written yet");
	}

	static int addServerResource(DownloadEngine engine, int taskId, String url, String cookie) {
		throw new UnsupportedOperationException("addServerResource: not written yet");
	}

	static int getlimitdownloadspeed(DownloadEngine engine) {
		throw new UnsupportedOperationException("getlimitdownloadspeed: not written yet");
	}

	static int limitdownloadspeed(DownloadEngine engine, int speedType) {
		throw new UnsupportedOperationException("limitdownloadspeed: not written yet");
	}

	static int takeOffFluxFormHighSpeed(DownloadEngine engine, long lxTaskId, long fileId, String reqUrl, String cookie, int taskId) {
		throw new UnsupportedOperationException("takeOffFluxFormHighSpeed: not written yet");
	}
}
