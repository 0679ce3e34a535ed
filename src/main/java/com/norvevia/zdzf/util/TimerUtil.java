package com.norvevia.zdzf.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Formats and parses dates with SimpleDateFormat patterns, in the local time zone.
 */
public class TimerUtil {

	/**
	 * Formats epoch milliseconds with pattern, e.g. "yyyy-MM-dd HH:mm:ss".
	 */
	public static String getDateFormated(long millis, String pattern) {
		return getDateFormated(new Date(millis), pattern);
	}

	public static String getDateFormated(Date date, String pattern) {
		return new SimpleDateFormat(pattern).format(date);
	}

	/**
	 * Parses text with pattern (leniently, so "2014-05-03 9:5" fits "yyyy-MM-dd HH:mm"); null
	 * when the text does not fit the pattern.
	 */
	public static Date getFormatedDate(String text, String pattern) {
		try {
			return new SimpleDateFormat(pattern).parse(text);
		} catch (ParseException e) {
			e.printStackTrace();
			return null;
		}
	}
}
