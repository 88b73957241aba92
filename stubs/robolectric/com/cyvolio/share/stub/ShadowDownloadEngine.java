/*
 * Stand-in for the download engine's native libraries (the four DownloadEngine loads), which cannot
 * be had here. Registered in robolectric.properties; under Robolectric DownloadEngine's
 * System.loadLibrary calls do nothing and each native method lands here.
 * The work is done by one class per area (EngineAccount, EngineLocal, EngineCloud, EngineVod,
 * EngineSniff), which call back into the real engine as the native side would.
 */
package com.cyvolio.share.stub;

import android.content.Context;
import com.cyvolio.share.createtask.TorrentSeedInfo;
import com.cyvolio.share.service.DownloadEngine;
import com.cyvolio.share.service.TaskInfo;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(DownloadEngine.class)
public class ShadowDownloadEngine {
	@RealObject
	private DownloadEngine engine;

	@Implementation
	protected int addCfgTask(String path) {
		return EngineLocal.addCfgTask(engine, path);
	}

	@Implementation
	protected int addFileTask(String path, String name, long fileSize) {
		return EngineLocal.addFileTask(engine, path, name, fileSize);
	}

	@Implementation
	protected int cloadVodtask(int customType, int original, String dialogName, String serialNo, long fileSize, int transcodingScheme, int bandWidth, long fileType, String playHashValue, String vipSid, String vipType, String additional, long checkFlag) {
		return EngineVod.cloadVodtask(engine, customType, original, dialogName, serialNo, fileSize, transcodingScheme, bandWidth, fileType, playHashValue, vipSid, vipType, additional, checkFlag);
	}

	@Implementation
	protected int createLxBtTaskByInfoHash(String infoHash, String fileName, long fileSize) {
		return EngineCloud.createLxBtTaskByInfoHash(engine, infoHash, fileName, fileSize);
	}

	@Implementation
	protected int createLxTaskByCid(String cid, String gcid, String fileName, long fileSize) {
		return EngineCloud.createLxTaskByCid(engine, cid, gcid, fileName, fileSize);
	}

	@Implementation
	protected int createtaskbycid(long fileSize, String gcid, String cid, String path, String localFileName, String cookie, String url, boolean isFromLX, int from) {
		return EngineLocal.createtaskbycid(engine, fileSize, gcid, cid, path, localFileName, cookie, url, isFromLX, from);
	}

	@Implementation
	protected int createtaskbyurl(String url, String path, String localFileName, String cookie, boolean useProxyServer, boolean startpos, long filesize, String o_gcid, int from, String cid) {
		return EngineLocal.createtaskbyurl(engine, url, path, localFileName, cookie, useProxyServer, startpos, filesize, o_gcid, from, cid);
	}

	@Implementation
	protected int destroytask(int taskId, boolean deleteFile) {
		return EngineLocal.destroytask(engine, taskId, deleteFile);
	}

	@Implementation
	protected int destroyvodtask(int taskId) {
		return EngineVod.destroyvodtask(engine, taskId);
	}

	@Implementation
	protected int getAllLixianTasks(int page_num, int page_size) {
		return EngineCloud.getAllLixianTasks(engine, page_num, page_size);
	}

	@Implementation
	protected int getAllOverdueLixianTasks(int type) {
		return EngineCloud.getAllOverdueLixianTasks(engine, type);
	}

	@Implementation
	protected int getAllTasks() {
		return EngineLocal.getAllTasks(engine);
	}

	@Implementation
	protected String getUrlHashByUrl(String url, int length) {
		return EngineVod.getUrlHashByUrl(engine, url, length);
	}

	@Implementation
	protected String geterrorinfo(int errorCode) {
		return EngineAccount.geterrorinfo(engine, errorCode);
	}

	@Implementation
	protected String getlocalurl(int taskId) {
		return EngineVod.getlocalurl(engine, taskId);
	}

	@Implementation
	protected String getpeerid() {
		return EngineAccount.getpeerid(engine);
	}

	@Implementation
	protected int gettaskrunningstatus(int taskId) {
		return EngineLocal.gettaskrunningstatus(engine, taskId);
	}

	@Implementation
	protected int init(Context context, DownloadEngine engine, String basePath, String appVer, int appId, String deviceModel, String deviceId, int screenWidth, int screenHeight) {
		return EngineAccount.init(this.engine, context, engine, basePath, appVer, appId, deviceModel, deviceId, screenWidth, screenHeight);
	}

	@Implementation
	protected static int initIDs() {
		return EngineAccount.initIDs();
	}

	@Implementation
	protected int lixianDeletetasks(int size, long[] task_id_array, boolean clean) {
		return EngineCloud.lixianDeletetasks(engine, size, task_id_array, clean);
	}

	@Implementation
	protected int pausetask(int taskId) {
		return EngineLocal.pausetask(engine, taskId);
	}

	@Implementation
	protected int resumetask(int taskId) {
		return EngineLocal.resumetask(engine, taskId);
	}

	@Implementation
	protected static void sendMessageHandler(int callBack, int userData) {
		EngineAccount.sendMessageHandler(callBack, userData);
	}

	@Implementation
	protected int setdownloadnum(int num) {
		return EngineLocal.setdownloadnum(engine, num);
	}

	@Implementation
	protected int setdownloadpath(String path) {
		return EngineLocal.setdownloadpath(engine, path);
	}

	@Implementation
	protected int setkankanpath(String path) {
		return EngineVod.setkankanpath(engine, path);
	}

	@Implementation
	protected int addServerResource(int taskId, String url, String cookie) {
		return EngineLocal.addServerResource(engine, taskId, url, cookie);
	}

	@Implementation
	protected int createLxTask(String url, String cookie, boolean isFromLX) {
		return EngineCloud.createLxTask(engine, url, cookie, isFromLX);
	}

	@Implementation
	protected int createlxtaskbymagneturl(String magnetUrl, String savePath) {
		return EngineCloud.createlxtaskbymagneturl(engine, magnetUrl, savePath);
	}

	@Implementation
	protected int createlxtaskbytorrent(String torrentFilePath, String cookie) {
		return EngineCloud.createlxtaskbytorrent(engine, torrentFilePath, cookie);
	}

	@Implementation
	protected int createvodtask(String vodUrl, String userCookie, boolean useVipRes) {
		return EngineVod.createvodtask(engine, vodUrl, userCookie, useVipRes);
	}

	@Implementation
	protected int delTaskById(long taskId) {
		return EngineCloud.delTaskById(engine, taskId);
	}

	@Implementation
	protected int deleteOverdueLxTaskById(long taskId) {
		return EngineCloud.deleteOverdueLxTaskById(engine, taskId);
	}

	@Implementation
	protected int getAllLixianBTTasks(long task_id) {
		return EngineCloud.getAllLixianBTTasks(engine, task_id);
	}

	@Implementation
	protected int getLxBTTaskInfo(long lxTaskId) {
		return EngineCloud.getLxBTTaskInfo(engine, lxTaskId);
	}

	@Implementation
	protected long getLxTaskIdByUrl(int taskType, String url) {
		return EngineCloud.getLxTaskIdByUrl(engine, taskType, url);
	}

	@Implementation
	protected TaskInfo getLxTaskInfo(long lxTaskId) {
		return EngineCloud.getLxTaskInfo(engine, lxTaskId);
	}

	@Implementation
	protected int getLxscreenshot(String gcid, String cid) {
		return EngineCloud.getLxscreenshot(engine, gcid, cid);
	}

	@Implementation
	protected int getMemberInfo() {
		return EngineAccount.getMemberInfo(engine);
	}

	@Implementation
	protected int getMemberSpace() {
		return EngineAccount.getMemberSpace(engine);
	}

	@Implementation
	protected TorrentSeedInfo[] getTorrentSeedInfos(String torrentFilePath, int nBegType) {
		return EngineCloud.getTorrentSeedInfos(engine, torrentFilePath, nBegType);
	}

	@Implementation
	protected String getVodFinalServerHost(long taskId) {
		return EngineVod.getVodFinalServerHost(engine, taskId);
	}

	@Implementation
	protected int getlimitdownloadspeed() {
		return EngineLocal.getlimitdownloadspeed(engine);
	}

	@Implementation
	protected boolean isUrlDownloadable(String url) {
		return EngineSniff.isUrlDownloadable(engine, url);
	}

	@Implementation
	protected int keepMemberAlive() {
		return EngineAccount.keepMemberAlive(engine);
	}

	@Implementation
	protected int limitdownloadspeed(int speedType) {
		return EngineLocal.limitdownloadspeed(engine, speedType);
	}

	@Implementation
	protected int lixianLogin() {
		return EngineAccount.lixianLogin(engine);
	}

	@Implementation
	protected int nativeDelayTask(long taskId) {
		return EngineCloud.nativeDelayTask(engine, taskId);
	}

	@Implementation
	protected int nativeGetUrl(String url) {
		return EngineSniff.nativeGetUrl(engine, url);
	}

	@Implementation
	protected int reDownloadLxTaskById(long taskId) {
		return EngineCloud.reDownloadLxTaskById(engine, taskId);
	}

	@Implementation
	protected int setnettype(int nettype) {
		return EngineAccount.setnettype(engine, nettype);
	}

	@Implementation
	protected int statisticsReport(String custom_data) {
		return EngineAccount.statisticsReport(engine, custom_data);
	}

	@Implementation
	protected int takeOffFluxFormHighSpeed(long lxTaskId, long fileId, String reqUrl, String cookie, int taskId) {
		return EngineLocal.takeOffFluxFormHighSpeed(engine, lxTaskId, fileId, reqUrl, cookie, taskId);
	}

	@Implementation
	protected int uiNotifyStartPlay(long taskId) {
		return EngineVod.uiNotifyStartPlay(engine, taskId);
	}

	@Implementation
	protected int uninit() {
		return EngineAccount.uninit(engine);
	}

	@Implementation
	protected int userLogin(String userName, String password) {
		return EngineAccount.userLogin(engine, userName, password);
	}

	@Implementation
	protected int userLogout() {
		return EngineAccount.userLogout(engine);
	}
}
