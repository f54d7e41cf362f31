/*
 * Formats, parses, shifts and re-zones dates, falling back to an empty string or null instead of
 * throwing. The zone conversions shift millisecond values by raw offsets, so formatting the result
 * in the device zone shows another zone's wall time.
 */
package com.welteren.gcd10000.utils;

import android.annotation.SuppressLint;
import android.util.Log;

import com.lingdian.common.tools.util.Tools;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

@SuppressLint("SimpleDateFormat")
public class DateConvertUtils {
	public static String convertDate(Date date, String formatStr,
			String... timeZoneId) {
		String dateStr = "";
		try {
			SimpleDateFormat format = new SimpleDateFormat(formatStr);
			// Only the first zone id is used; without one the device default zone applies.
			if (timeZoneId != null && timeZoneId.length > 0) {
				format.setTimeZone(TimeZone.getTimeZone(timeZoneId[0]));
			}
			dateStr = format.format(date);
		} catch (Exception e) {
		}
		return dateStr;
	}

	public static Date addDate(Date date, int calendarType, int count) {
		Calendar ca = Calendar.getInstance();
		ca.setTime(date);
		ca.add(calendarType, count);
		return ca.getTime();
	}

	public static Date convertStrByDate(String dateStr, String formatStr) {
		Date date = null;
		try {
			// Parses in the device default zone; returns null on a bad pattern or text.
			SimpleDateFormat format = new SimpleDateFormat(formatStr);
			date = format.parse(dateStr);
		} catch (Exception e) {
		}
		return date;
	}

	/**
	 * 时间从就获取zoneId时区转北京时间
	 * 
	 * @param timer
	 * @param zoneId
	 */
	public static String beijingTimeZone(String timer, String zoneId) {
		try {
			if (Tools.isEmpty(timer)) {
				timer = "";
			} else {
				if (!Tools.isEmpty(zoneId)) {
					Calendar cal = Calendar.getInstance(TimeZone
							.getTimeZone(zoneId));
					Date date = convertStrByDate(timer, "yyyy-MM-dd HH:mm:ss");
					cal.setTime(date);
					int zoneOffset = cal.getTimeZone().getRawOffset();
					Calendar cal_bj = Calendar.getInstance(TimeZone
							.getTimeZone("GMT+08:00"));
					int bjOffset = cal_bj.getTimeZone().getRawOffset();
					// Moves the instant by the difference of raw offsets, so with zoneId GMT+01:00
					// a time of 10:00:00 becomes 17:00:00; daylight saving is ignored.
					long bjTime = cal.getTimeInMillis() - zoneOffset
							+ bjOffset;
					cal_bj.setTimeInMillis(bjTime);
					date = cal_bj.getTime();
					timer = convertDate(date, "yyyy-MM-dd HH:mm:ss");
				}
			}
		} catch (Exception e) {
			// An unparsable timer gives a null date and an exception here, and the timer comes
			// back unchanged.
			Log.e("beijingTimeZone", "date convert beijin time exception,"
					+ e.getMessage(), e);
		}
		return timer;
	}
	
	/**
	 * 时区转化
	 * 
	 * @param timeZoneId
	 */
	public static Date convertTimeZone(String timeZoneId) {
		Date date = null;
		if (Tools.isEmpty(timeZoneId)) {
			date = new Date();
		} else {
			Calendar cal = Calendar.getInstance();
			int localOffset = cal.getTimeZone().getRawOffset();
			cal = Calendar.getInstance(TimeZone
					.getTimeZone(timeZoneId));
			cal.setTimeZone(TimeZone.getTimeZone(timeZoneId));
			int zoneOffset = cal.getTimeZone().getRawOffset();
			// Shifts now by the target offset minus the local one, so formatting the result in the
			// local zone shows the current wall time in timeZoneId.
			long bjTime = cal.getTimeInMillis() - localOffset + zoneOffset;
			cal.setTimeInMillis(bjTime);
			date = cal.getTime();					
		}
		return date;
	}
}
