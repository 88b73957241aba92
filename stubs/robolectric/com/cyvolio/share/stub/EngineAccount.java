/*
 * Part of the download-engine stand-in (see ShadowDownloadEngine): the natives of this area.
 */
package com.cyvolio.share.stub;

import android.content.Context;
import com.cyvolio.share.createtask.TorrentSeedInfo;
import com.cyvolio.share.service.DownloadEngine;
import com.cyvolio.share.service.TaskInfo;

class EngineAccount {

	static String geterrorinfo(DownloadEngine engine, int errorCode) {
		throw new UnsupportedOperationException("geterrorinfo: not written yet");
	}

	static String getpeerid(DownloadEngine engine) {
		throw new UnsupportedOperationException("getpeerid: not written yet");
	}

	static int init(DownloadEngine self, Context context, DownloadEngine engine, String basePath, String appVer, int appId, String deviceModel, String deviceId, int screenWidth, int screenHeight) {
		throw new UnsupportedOperationException("init: not written yet");
	}

	static int initIDs() {
		throw new UnsupportedOperationException("initIDs: not written yet");
	}

	static void sendMessageHandler(int callBack, int userData) {
		throw new UnsupportedOperationException("sendMessageHandler: not written yet");
	}

	static int getMemberInfo(DownloadEngine engine) {
		throw new UnsupportedOperationException("getMemberInfo: not written yet");
	}

	static int getMemberSpace(DownloadEngine engine) {
		throw new UnsupportedOperationException("getMemberSpace: not written yet");
	}

	static int keepMemberAlive(DownloadEngine engine) {
		throw new UnsupportedOperationException("keepMemberAlive: not written yet");
	}

	static int lixianLogin(DownloadEngine engine) {
		throw new UnsupportedOperationException("lixianLogin: not written yet");
	}

	static int setnettype(DownloadEngine engine, int nettype) {
		throw new UnsupportedOperationException("setnettype: not written yet");
	}

	static int statisticsReport(DownloadEngine engine, String custom_data) {
		throw new UnsupportedOperationException("statisticsReport: not written yet");
	}

	static int uninit(DownloadEngine engine) {
		throw new UnsupportedOperationException("uninit: not written yet");
	}

	static int userLogin(DownloadEngine engine, String userName, String password) {
		throw new UnsupportedOperationException("userLogin: not written yet");
	}

	static int userLogout(DownloadEngine engine) {
		throw new UnsupportedOperationException("userLogout: not written yet");
	}
}
