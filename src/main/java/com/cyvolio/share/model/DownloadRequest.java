package com.cyvolio.share.model;

import com.cyvolio.share.service.DownloadEngine;

/**
 * A cloud VOD request and its answer. DownloadEngine.createCloudVodTask hands the request fields to
 * the native cloadVodtask (its parameter name is noted beside each field), and
 * cloudVodtaskCallBackNotify echoes them back in a new DownloadRequest with the result filled in.
 */
public class DownloadRequest {

	public DownloadEngine.CloudVodListener listener;

	public int customType;
	public int original;
	public String cid;// dialogName
	public String gcid;// serialNo
	public long fileSize;// fileSize
	public int schemeType;// transcodingScheme
	public int vodType;// bandWidth (1 asks for the download versions)
	public long lxTaskId;// fileType
	public String fileName;// playHashValue
	public String url;// vipSid
	public String orinUrl;// vipType
	public String cookie;// additional
	public long lxSubTaskId;// checkFlag

	// Result of cloudVodtaskCallBackNotify.
	public int resultCode;
	public String urlSd;
	public String urlHd;
	public String url480;
	public String url720;
	public long size480;
	public long size720;

	@Override
	public String toString() {
		return "DownloadRequest [resultCode=" + resultCode + ", cid=" + cid + ", gcid=" + gcid
				+ ", fileName=" + fileName + ", fileSize=" + fileSize + ", vodType=" + vodType
				+ ", lxTaskId=" + lxTaskId + ", urlSd=" + urlSd + ", urlHd=" + urlHd
				+ ", url480=" + url480 + ", size480=" + size480 + ", url720=" + url720
				+ ", size720=" + size720 + "]";
	}
}
