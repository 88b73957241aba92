package com.cyvolio.share.player.builder;

import com.cyvolio.share.util.AppConfig;

public class CMoiveInfo {
	public String hash;
	public String url;
	public String path;
	/**
	 * Copied from AppConfig.tempDirPath when the object is built; later reassignments there do not
	 * reach existing instances.
	 */
	public String savePath = AppConfig.tempDirPath;
	public int nTaskId;
	public int nVersion;
	public int nMovieId;
	public int nItemId;
	public int nSegmentIndex;
}
