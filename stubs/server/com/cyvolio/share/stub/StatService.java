/*
 * Stand-in for the statistics and crash-report services (StatReporter's stat.vod.example and
 * pgv.stats.example GETs, also sent through the engine's statisticsReport; CrashHandler's POST to
 * crashreport.example/cgi-bin/error_report). It accepts each report with 200; WebServices records
 * every request, so a test reads them with WebServices.requests(host).
 */
package com.cyvolio.share.stub;

public class StatService implements WebServices.Service {
	@Override
	public void serve(WebServices.Request r) throws Exception {
		r.reply(200, null, null);
	}
}
