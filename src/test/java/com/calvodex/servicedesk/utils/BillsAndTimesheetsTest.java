/*
 * Checks bill invoice attachments added by the task that runs when the server starts, and the
 * timesheet totals and queries for the signed-in technician. The first test prepares bill files
 * and removes the migration flag, then starts a second server on the same database and waits for
 * the flag to come back. The second test logs billable and non-billable work on a request and
 * reads it back through TimesheetUtil.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.framework.ServerTestSupport;
import com.calvodex.servicedesk.framework.ServiceDeskServer;
import org.eclipse.jetty.server.Server;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Bill invoices attached by the task scheduled at start, and timesheets, through the started server. */
class BillsAndTimesheetsTest extends ServerTestSupport {

	@Test
	void invoiceMigrationAtStartAttachesBillFiles() throws Exception {
		// A temporary home folder holds the bill files, and attachments are written under it.
		Path home = Files.createTempDirectory("sdp-home");
		Files.createDirectories(home.resolve("bills"));
		Files.writeString(home.resolve("bills/inv-1.html"), "<html>invoice</html>");
		System.setProperty("sdp.home", home.toString());
		System.setProperty("sdp.attachments.dir", home.resolve("attachments").toString());
		long account = addAccount("Acme");
		// The stored path starts with "..\" and mixes separators, yet the assertions below show
		// the file is found and attached as inv-1.html.
		long good = add("billhistories", "billhistory", new JSONObject().put("account", reference(account)).put("billfile", "..\\bills/inv-1.html"));
		long missing = add("billhistories", "billhistory", new JSONObject().put("account", reference(account)).put("billfile", "bills/none.html"));
		long none = add("billhistories", "billhistory", new JSONObject().put("account", reference(account)));
		// Removing the flag makes the restarted server run the invoice task again.
		execute("DELETE FROM GlobalConfig WHERE CATEGORY = 'MIGRATION'");
		String url;
		try (Connection connection = RelationalAPI.getInstance().getConnection()) {
			url = connection.getMetaData().getURL();
		}
		// DB_CLOSE_DELAY=-1 keeps the database open after its last connection closes, so the
		// second server sees the rows added above.
		Server restarted = ServiceDeskServer.start(0, url + ";DB_CLOSE_DELAY=-1");
		try {
			// Waits up to 50 times 100 ms for the task to set its flag.
			for (int i = 0; i < 50 && count("GlobalConfig WHERE CATEGORY = 'MIGRATION' AND PARAMVALUE = 'true'") == 0; i++) {
				Thread.sleep(100);
			}
			assertEquals(1, count("GlobalConfig WHERE CATEGORY = 'MIGRATION' AND PARAMETER = 'BILL_INVOICE_ATTACHMENTS' AND PARAMVALUE = 'true'"));
			assertEquals(1, count("BillHistoryAttachment b JOIN Attachment a ON a.ATTACHMENTID = b.ATTACHMENTID WHERE b.BILLID = ? AND a.NAME = 'inv-1.html'", good));
			assertEquals(1, call("GET", "/api/v3/billhistories/" + good, null).json().getJSONObject("billhistory").getJSONArray("attachments").length());
			// A missing file is logged as 'invalid file' under the bill id, and a bill with no
			// file also gets a log entry.
			assertEquals(1, count("SystemLog WHERE REFERENCE = ? AND MESSAGE = 'invalid file'", String.valueOf(missing)));
			assertEquals(1, count("SystemLog WHERE REFERENCE = ?", String.valueOf(none)));
		} finally {
			// Stopped in finally so a failed assertion does not leave a second server running.
			restarted.stop();
		}
	}

	@Test
	void timesheetsOfTheCurrentTechnician() throws Exception {
		long account = addAccount("Globex");
		long request = add("requests", "request", new JSONObject().put("subject", "Mail").put("account", reference(account)));
		long admin = userId(ADMIN_KEY);
		// Logs two identical 60 s worklogs, from 1000 to 61000 ms, one billable and one not.
		for (boolean billable : new boolean[] {true, false}) {
			call("POST", "/api/v3/requests/" + request + "/worklogs", wrap("worklog", new JSONObject().put("owner", reference(admin))
					.put("start_time", new JSONObject().put("value", 1000)).put("end_time", new JSONObject().put("value", 61000)).put("is_billable", billable)));
		}
		// The timesheet calls below use the technician set on this thread.
		MDHThreadLocal.setUserId(admin);
		TimesheetUtil timesheets = TimesheetUtil.getInstance();
		assertTrue(timesheets instanceof MSPTimesheetUtil);
		// Only the billable log counts: a window holding its start time 1000, but not its end,
		// gives 60000 ms, while 5000 to 9000 gives 0.
		assertEquals(60000L, ((MSPTimesheetUtil) timesheets).getTotalBillableTimeSpent(0L, 2000L));
		assertEquals(0L, ((MSPTimesheetUtil) timesheets).getTotalBillableTimeSpent(5000L, 9000L));
		// Scans the technician view rows and keeps the account column of the row for this request,
		// holding the earlier value on rows for other requests.
		Long accountOfRequest = SDQueryExecutor.execQuery(timesheets.getSQLForTimesheetTechnicianView(0L, 2000L), (DataSet rows) -> {
			Long found = null;
			while (rows.next()) {
				found = rows.getValue("WORKORDERID").equals(request) ? (Long) rows.getValue("WorkOrder AccountId") : found;
			}
			return found;
		});
		assertEquals(account, accountOfRequest);
	}
}
