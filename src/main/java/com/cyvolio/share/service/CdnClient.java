package com.cyvolio.share.service;

import com.cyvolio.share.XlShareApplication;
import com.cyvolio.share.provider.database.StatReporter;

/**
 * Tells the statistics server which user is on the video CDN: once after login, and again each
 * time a VOD stream has to rebuffer, so slow CDN nodes can be traced per user. Reports are queued
 * on StatReporter's own thread.
 */
public class CdnClient {

	public void checkAndReportCdn(long userid) {
		report("xl_share_cdn_login", userid);
	}

	public void registerUserInBackground(long userid) {
		report("xl_share_cdn_rebuffer", userid);
	}

	/** A user id of 0 or less means nobody is signed in, and nothing is sent. */
	private void report(String event, long userid) {
		if (userid > 0) {
			StatReporter.getInstance(XlShareApplication.appContext).reportCustomEvent(event, 1, String.valueOf(userid));
		}
	}
}
