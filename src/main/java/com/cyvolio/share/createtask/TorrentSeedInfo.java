package com.cyvolio.share.createtask;

/**
 * One file listed in a .torrent, as DownloadEngine.getTorrentSeedInfos returns it.
 */
public class TorrentSeedInfo {
	public String mFileName;
	public long mFileSize;
}
