/*
 * Reads a saved CSV import schedule from the task's input row, adds one requester for each data
 * line, then marks the schedule Completed with its counts. The saved mappings are Properties text
 * that pair each field name with a zero-based column index. For each line, values splits the line
 * into cells, value picks the cell for a field, and addUser resolves the account and site. addUser
 * then writes AaaUser first and, in a second add, AaaLogin, SDUser and, when there is an account,
 * RequesterAccountMapping.
 */
package com.adventnet.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Properties;

/** Runs a scheduled user CSV import: each row becomes a requester, with its account and site when they are mapped. */
public class ScheduledCSVUserImportTask implements Task {

	@Override
	public void executeTask(TaskContext context) throws Exception {
		Row schedule = context.getInputDataObject().getRow("UserCSVImportSchedule");
		Properties mappings = new Properties();
		mappings.load(new StringReader(schedule.getString("MAPPINGS")));
		// Blank lines are dropped before counting, so they count neither as added nor as failed.
		List<String> lines = schedule.getString("CSVDATA").lines().filter(line -> !line.isBlank()).toList();
		int added = 0;
		// The first remaining line is skipped as the header; Math.min keeps subList from throwing
		// when there are no lines.
		for (String line : lines.subList(Math.min(1, lines.size()), lines.size())) {
			added += addUser(values(line), mappings) ? 1 : 0;
		}
		UpdateQueryImpl update = new UpdateQueryImpl("UserCSVImportSchedule");
		update.setCriteria(new Criteria(Column.getColumn("UserCSVImportSchedule", "SCHEDULEID"), schedule.get("SCHEDULEID"), QueryConstants.EQUAL));
		update.setUpdateColumn("STATUS", "Completed");
		update.setUpdateColumn("ADDEDCOUNT", added);
		// For example, a header plus four data lines with three added gives 4 - 3 = 1 failed.
		update.setUpdateColumn("FAILEDCOUNT", lines.size() - 1 - added);
		ResourcesUtil.getInstance().update(update);
	}

	/** Adds the row's user; false when its name is empty or its mapped account or site is unknown. */
	private static boolean addUser(String[] values, Properties mappings) throws Exception {
		// A mapped display name wins over the first name.
		String name = value(values, mappings, "displayname") != null ? value(values, mappings, "displayname") : value(values, mappings, "firstname");
		String accountName = value(values, mappings, "account");
		Long accountId = accountName == null ? null : AccountUtil.getInstance().getMSPAccountId(accountName);
		String siteName = value(values, mappings, "office");
		// The site is looked up only within the resolved account, so a row with an office but no
		// account is rejected below.
		Long siteId = siteName == null || accountId == null ? null : AccountUtil.getInstance().getSiteId(accountId, siteName);
		if (name == null || (accountName != null && accountId == null) || (siteName != null && siteId == null)) {
			return false;
		}
		DataObject user = new DataObject();
		Row aaaUser = new Row("AaaUser");
		aaaUser.set("FIRST_NAME", name);
		aaaUser.set("EMAIL_ID", value(values, mappings, "email"));
		user.addRow(aaaUser);
		DataAccessUtil.getInstance().add(user);
		// USER_ID is read back from the row after the add, and the dependent rows below use it.
		Long userId = aaaUser.getLong("USER_ID");
		DataObject rows = new DataObject();
		Row login = new Row("AaaLogin");
		login.set("USER_ID", userId);
		login.set("NAME", value(values, mappings, "loginname"));
		String password = value(values, mappings, "password");
		// Stores the SHA-256 digest of the UTF-8 password as lowercase hex, or null when no
		// password is mapped or the cell is empty.
		login.set("PASSWORD_HASH", password == null ? null
				: HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8))));
		rows.addRow(login);
		Row sdUser = new Row("SDUser");
		sdUser.set("USERID", userId);
		sdUser.set("SITEID", siteId);
		rows.addRow(sdUser);
		if (accountId != null) {
			Row requester = new Row("RequesterAccountMapping");
			requester.set("USERID", userId);
			requester.set("ACCOUNTID", accountId);
			rows.addRow(requester);
		}
		DataAccessUtil.getInstance().add(rows);
		return true;
	}

	/** The row's value in the column the field is mapped to, or null. */
	private static String value(String[] values, Properties mappings, String field) {
		// An unmapped field gets -1, and a mapping that is not a number throws
		// NumberFormatException.
		int index = Integer.parseInt(mappings.getProperty(field, "-1"));
		return index < 0 || index >= values.length || values[index].isEmpty() ? null : values[index];
	}

	/** The comma-separated values of a CSV line; double quotes enclose a value with commas. */
	static String[] values(String line) {
		// Splits only at commas followed by an even number of quotes, so commas inside quotes are
		// kept; the limit -1 keeps trailing empty cells, e.g. a,"b,c", gives three cells.
		String[] values = line.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)", -1);
		for (int i = 0; i < values.length; i++) {
			// Trims, strips one outer quote from each end, then undoes doubled quotes: "say
			// ""hi""" becomes say "hi".
			values[i] = values[i].trim().replaceAll("^\"|\"$", "").replace("\"\"", "\"");
		}
		return values;
	}

	@Override
	public void stopTask() {
	}
}
