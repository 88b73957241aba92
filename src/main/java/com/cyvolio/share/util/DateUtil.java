/*
 * Time helpers working on millisecond values: a check whether a yyyyMMdd date lies at most five
 * days after now, and formatting with a SimpleDateFormat pattern.
 */
package com.cyvolio.share.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 所有时间都使用 ms
 */
public class DateUtil {
	/**
	 * 判断日期是否不晚于当前时间之后5天
	 * 
	 * @param checkDate
	 *            表示的日期
	 * @return yes: 如果不晚于5天之后
	 */
	public static boolean isRecentDate(String checkDate) {
		boolean result = false;
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");// 设置日期格式
		try {
			boolean selected = false;
			Date checkDateObj = df.parse(checkDate);
			Date nowDate = new Date();
			long diff = checkDateObj.getTime() - nowDate.getTime();
			// Compares fractional days: at noon, a date six days ahead parses to midnight, giving
			// 5.5 and false; past dates give negative values and pass. Unparseable input returns
			// false.
			if (diff / (1 * 24 * 60 * 60 * 1000f) <= 5) {
				selected = true;
			}
			if (selected) {
				result = true;
			}
		} catch (Exception e) {
			// 直接返回 false
		}
		return result;
	}

	/***
	 * 将 毫秒 转换成 时间格式
	 * 
	 * @param timeMs
	 */
	public static String formatTime(long timeMs, String dateFormat) {
		Date d = new Date(timeMs);
		String time = formatDate(d, dateFormat);
		return time;
	}

	/**
	 * 将日期对象按指定格式转换为字符串
	 */
	public static String formatDate(Date date, String dateFormat) {
		SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
		String dateString = sdf.format(date);
		return dateString;
	}
}
