/*
 * Part of the download-engine stand-in (see ShadowDownloadEngine): the natives of this area.
 */
package com.cyvolio.share.stub;

import android.content.Context;
import com.cyvolio.share.createtask.TorrentSeedInfo;
import com.cyvolio.share.service.DownloadEngine;
import com.cyvolio.share.service.TaskInfo;

class EngineCloud {

	static int createLxBtTaskByInfoHash(DownloadEngine engine, String infoHash, String fileName, long fileSize) {
		throw new UnsupportedOperationException("createLxBtTaskByInfoHash: not written yet");
	}

	static int createLxTaskByCid(DownloadEngine engine, String cid, String gcid, String fileName, long fileSize) {
		throw new UnsupportedOperationException("createLxTaskByCid: not written yet");
	}

	static int getAllLixianTasks(DownloadEngine engine, int page_num, int page_size) {
		throw new UnsupportedOperationException("getAllLixianTasks: not written yet");
	}

	static int getAllOverdueLixianTasks(DownloadEngine engine, int type) {
		throw new UnsupportedOperationException("getAllOverdueLixianTasks: not written yet");
	}

	static int lixianDeletetasks(DownloadEngine engine, int size, long[] task_id_array, boolean clean) {
		throw new UnsupportedOperationException("lixianDeletetasks: not written yet");
	}

	static int createLxTask(DownloadEngine engine, String url, String cookie, boolean isFromLX) {
		throw new UnsupportedOperationException("createLxTask: not written yet");
	}

	static int createlxtaskbymagneturl(DownloadEngine engine, String magnetUrl, String savePath) {
		throw new UnsupportedOperationException("createlxtaskbymagneturl: not written yet");
	}

	static int createlxtaskbytorrent(DownloadEngine engine, String torrentFilePath, String cookie) {
		throw new UnsupportedOperationException("createlxtaskbytorrent: not written yet");
	}

	static int delTaskById(DownloadEngine engine, long taskId) {
		throw new UnsupportedOperationException("delTaskById: not written yet");
	}

	static int deleteOverdueLxTaskById(DownloadEngine engine, long taskId) {
		throw new UnsupportedOperationException("deleteOverdueLxTaskById: not written yet");
	}

	static int getAllLixianBTTasks(DownloadEngine engine, long task_id) {
		throw new UnsupportedOperationException("getAllLixianBTTasks: not written yet");
	}

	static int getLxBTTaskInfo(DownloadEngine engine, long lxTaskId) {
		throw new UnsupportedOperationException("getLxBTTaskInfo: not written yet");
	}

	static long getLxTaskIdByUrl(DownloadEngine engine, int taskType, String url) {
		throw new UnsupportedOperationException("getLxTaskIdByUrl: not written yet");
	}

	static TaskInfo getLxTaskInfo(DownloadEngine engine, long lxTaskId) {
		throw new UnsupportedOperationException("getLxTaskInfo: not written yet");
	}

	static int getLxscreenshot(DownloadEngine engine, String gcid, String cid) {
		throw new UnsupportedOperationException("getLxscreenshot: not written yet");
	}

	static TorrentSeedInfo[] getTorrentSeedInfos(DownloadEngine engine, String torrentFilePath, int nBegType) {
		throw new UnsupportedOperationException("getTorrentSeedInfos: not written yet");
	}

	static int nativeDelayTask(DownloadEngine engine, long taskId) {
		throw new UnsupportedOperationException("nativeDelayTask: not written yet");
	}

	static int reDownloadLxTaskById(DownloadEngine engine, long taskId) {
		throw new UnsupportedOperationException("reDownloadLxTaskById: not written yet");
	}
}
