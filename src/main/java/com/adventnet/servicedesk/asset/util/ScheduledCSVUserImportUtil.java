package com.adventnet.servicedesk.asset.util;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.StringWriter;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

/**
 * Scheduled import of users from a CSV: the mapping names, for each user field, the CSV header it is read from; the
 * task engine adds each row as a requester (ScheduledCSVUserImportTask).
 */
public class ScheduledCSVUserImportUtil {
	protected static String ERRORMSG = "Schedule for User CSV Import Failed - Mandatory fields are not selected. Name, Login Name & Password are mandatory.";//NO I18N

	public static ScheduledCSVUserImportUtil getInstance() throws Exception {
		return (ScheduledCSVUserImportUtil) ServiceDeskUtil.getUtilClassInstance("SCHEDULECSV_UTIL", null);
	}

	/** The text a refused schedule is answered with. */
	public static String getErrorMessage() {
		return ERRORMSG;
	}

	/** Whether the name field, login name and password are mapped to headers of the CSV. */
	public boolean userImportMandatoryFieldCheck(Properties mappingInfoProp, Vector headers) {
		for (String field : List.of(getMandatoryNameField(), "loginname", "password")) {
			String header = mappingInfoProp.getProperty(field);
			if (header == null || !headers.contains(header)) {
				return false;
			}
		}
		return true;
	}

	protected String getMandatoryNameField() {
		return "firstname";
	}

	/** Sets, for each mapped field but "account", the CSV column index of its header; answers the first field whose header is missing, else null. */
	public String setForm(Properties userMappings, Vector headers, Properties mappingInfoProp) {
		String missing = null;
		for (String field : mappingInfoProp.stringPropertyNames()) {
			if (!"account".equals(field)) {
				int index = headers.indexOf(mappingInfoProp.getProperty(field));
				userMappings.setProperty(field, String.valueOf(index));
				missing = missing == null && index < 0 ? field : missing;
			}
		}
		return missing;
	}

	/** Schedules the import of the CSV (header line first) with the mapping; refused with ERRORMSG when the mandatory fields are not mapped. */
	public Long scheduleUserImport(String csv, Properties mappingInfoProp) throws Exception {
		Vector<String> headers = new Vector<>(Arrays.asList(ScheduledCSVUserImportTask.values(csv.lines().findFirst().orElse(""))));
		Properties userMappings = new Properties();
		if (!userImportMandatoryFieldCheck(mappingInfoProp, headers) || setForm(userMappings, headers, mappingInfoProp) != null) {
			throw new IllegalArgumentException(ERRORMSG);
		}
		StringWriter mappings = new StringWriter();
		userMappings.store(mappings, null);
		DataObject dobj = new DataObject();
		Row schedule = new Row("UserCSVImportSchedule");
		schedule.set("CSVDATA", csv);
		schedule.set("MAPPINGS", mappings.toString());
		schedule.set("STATUS", "Scheduled");
		dobj.addRow(schedule);
		DataAccessUtil.getInstance().add(dobj);
		ResourcesUtil.getInstance().getTaskEngine().executeAsynchronously(ScheduledCSVUserImportTask.class.getName(), 0L, null, null, -1, dobj, "CommonActivities");
		return schedule.getLong("SCHEDULEID");
	}
}
