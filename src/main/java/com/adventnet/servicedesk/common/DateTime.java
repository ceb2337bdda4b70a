package com.adventnet.servicedesk.common;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Dates between text and milliseconds. */
public class DateTime {

	/** The date read with the pattern, in ms; -1 when there is no date (null or blank). */
	public static long dateInLong(String date, String pattern) throws Exception {
		return date == null || date.isBlank() ? -1 : new SimpleDateFormat(pattern).parse(date).getTime();
	}

	public static String longdateToString(long time, String pattern) {
		return new SimpleDateFormat(pattern).format(new Date(time));
	}
}
