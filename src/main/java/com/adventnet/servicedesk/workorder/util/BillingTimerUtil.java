package com.adventnet.servicedesk.workorder.util;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.time.DayOfWeek;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Splits a worked period into operational, non-operational, weekend and holiday time, by the settings (GlobalConfig
 * "OperationalHours"): START_TIME and END_TIME of the working day (default 09:00 to 18:00), WEEKEND_DAYS (default
 * SATURDAY,SUNDAY) and HOLIDAYS (dates yyyy-MM-dd, comma separated), in the server's time zone.
 */
public class BillingTimerUtil {
	private static final BillingTimerUtil INSTANCE = new BillingTimerUtil();

	public static BillingTimerUtil getInstance() {
		return INSTANCE;
	}

	/** The four parts of start..end in milliseconds: "operHours", "nonOperHours", "weekendHours", "holidayHours". */
	public HashMap<String, Long> getHours(Long requestId, Long start, Long end, Long worklogId) throws Exception {
		LocalTime dayStart = LocalTime.parse(setting("START_TIME", "09:00"));
		LocalTime dayEnd = LocalTime.parse(setting("END_TIME", "18:00"));
		List<String> weekend = Arrays.asList(setting("WEEKEND_DAYS", "SATURDAY,SUNDAY").toUpperCase().split("\\s*,\\s*"));
		List<String> holidays = Arrays.asList(setting("HOLIDAYS", "").split("\\s*,\\s*"));
		ZoneId zone = ZoneId.systemDefault();
		ZonedDateTime at = Instant.ofEpochMilli(start).atZone(zone);
		ZonedDateTime until = Instant.ofEpochMilli(end).atZone(zone);
		long[] parts = new long[4];
		while (at.isBefore(until)) {
			LocalDate day = at.toLocalDate();
			ZonedDateTime opensAt = day.atTime(dayStart).atZone(zone);
			ZonedDateTime closesAt = day.atTime(dayEnd).atZone(zone);
			ZonedDateTime next = day.plusDays(1).atStartOfDay(zone);
			for (ZonedDateTime boundary : List.of(opensAt, closesAt, until)) {
				next = boundary.isAfter(at) && boundary.isBefore(next) ? boundary : next;
			}
			DayOfWeek weekday = day.getDayOfWeek();
			int part = weekend.contains(weekday.name()) ? 2 : holidays.contains(day.toString()) ? 3 : !at.isBefore(opensAt) && at.isBefore(closesAt) ? 0 : 1;
			parts[part] += Duration.between(at, next).toMillis();
			at = next;
		}
		HashMap<String, Long> hours = new HashMap<>();
		hours.put("operHours", parts[0]);
		hours.put("nonOperHours", parts[1]);
		hours.put("weekendHours", parts[2]);
		hours.put("holidayHours", parts[3]);
		return hours;
	}

	private static String setting(String parameter, String defaultValue) throws Exception {
		Object value = ServiceDeskUtil.getInstance().getGlobalConfigParamValue("OperationalHours", parameter);
		return value == null ? defaultValue : value.toString();
	}

	/** The end of the request's last worklog, or null. */
	public Long getLastWorkLogTime(Long requestId, Long worklogId) throws Exception {
		Object end = com.calvodex.servicedesk.sdpapi.request.SDPAPIRequestUtil.getInstance().value("SELECT MAX(TS_ENDTIME) FROM ChargesTable WHERE WORKORDERID = ?", requestId);
		return end == null ? null : ((Number) end).longValue();
	}
}
