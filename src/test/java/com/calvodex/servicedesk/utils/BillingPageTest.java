/*
 * Requests the Billing page and the bill list from the started server and checks the JSON they
 * return. Without a license the page shows the timesheet view and saves that choice as a user
 * preference. The view name comes from a query parameter, then from the stored preference, then
 * from the default. The bill list test checks the HTML link cells and how they change once the
 * migration flag is false and the list is filtered by contract.
 */
package com.calvodex.servicedesk.utils;

import com.calvodex.servicedesk.framework.ServerTestSupport;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/** The Billing page (unlicensed: the timesheet view) and the cells of the bill list, through the started server. */
class BillingPageTest extends ServerTestSupport {

	@Test
	void billingPageIsTheTimesheetViewUnlicensed() throws Exception {
		JSONObject page = call("GET", "/BillingReport.do?personalize=bill_list", null).json();
		assertEquals("billingreportlist", page.getString("view"));
		JSONObject shown = page.getJSONObject("request");
		assertEquals("timesheet", shown.getString("userPref"));
		assertEquals("Billing", shown.getString("tabName"));
		assertEquals("Billable Timesheets", shown.getString("viewName"));
		// The map's text marks the chosen default view true and the other false.
		assertEquals("{All Timesheets=false, Billable Timesheets=true}", shown.getString("defaultViews"));
		assertFalse(shown.has("sub_reports"));
		long admin = userId(ADMIN_KEY);
		// Opening the page stores the timesheet choice as the admin's Billing_Preference.
		assertEquals(1, count("UserPreference WHERE USERID = ? AND PREFKEY = 'Billing_Preference' AND PREFVALUE = 'timesheet'", admin));
		// A stored timesheet view name is used when no viewName is given, and a viewName parameter
		// wins over it.
		execute("INSERT INTO UserPreference (USERID, PREFKEY, PREFVALUE) VALUES (?, 'TIMESHEETS_VIEWNAME', 'All Timesheets')", admin);
		assertEquals("All Timesheets", call("GET", "/BillingReport.do", null).json().getJSONObject("request").getString("viewName"));
		assertEquals("Mine", call("GET", "/BillingReport.do?viewName=Mine", null).json().getJSONObject("request").getString("viewName"));
	}

	@Test
	void billListCells() throws Exception {
		long account = addAccount("Initech");
		long plan = add("serviceplans", "serviceplan", new JSONObject().put("name", "Hourly").put("plantype", "Charge Per Hour"));
		long contract = add("accountcontracts", "accountcontract", new JSONObject().put("contractname", "Support").put("account", reference(account))
				.put("serviceplan", reference(plan)).put("isactivecontract", true));
		long bill = add("billhistories", "billhistory", new JSONObject().put("account", reference(account)).put("accountcontract", reference(contract)).put("billamount", 99));
		add("billhistories", "billhistory", new JSONObject().put("account", reference(account)).put("billamount", 5));
		// Waits up to 50 times 100 ms for the MIGRATION flag set to true at start; the link cells
		// checked below are those shown while it is true.
		for (int i = 0; i < 50 && count("GlobalConfig WHERE CATEGORY = 'MIGRATION' AND PARAMVALUE = 'true'") == 0; i++) {
			Thread.sleep(100);
		}
		JSONObject all = call("GET", "/listview/BillReportList", null).json();
		assertEquals(2, all.getJSONArray("rows").length());
		assertEquals("Support", all.getJSONArray("rows").getJSONObject(0).getString("ContractName"));
		JSONObject cells = all.getJSONArray("rows").getJSONObject(0);
		// The regenerate link carries both the bill id and its contract id.
		assertEquals("<a href='javascript:void(0);' onclick='regenerateBill(" + bill + "," + contract + ");'>Regenerate</a>", cells.getString("RegenerateBill"));
		assertEquals("<a title='Edit the bill' rel='uitooltip' href='BillingReport.do?mode=edit&billId=" + bill + "'>Edit the bill</a>", cells.getString("EditBillDetail"));
		// With the flag false, the edit cell becomes a link that opens the migration pop-up
		// instead of the edit page.
		execute("UPDATE GlobalConfig SET PARAMVALUE = 'false' WHERE CATEGORY = 'MIGRATION'");
		JSONObject ofContract = call("GET", "/listview/BillReportList?contractId=" + contract, null).json();
		// Filtering by contract returns only that contract's bill, with these four columns in this
		// order.
		assertEquals(new JSONArray("[\"BillAmount\",\"BillPaid\",\"EditBillDetail\",\"RegenerateBill\"]").toString(), ofContract.getJSONArray("columns").toString());
		assertEquals(1, ofContract.getJSONArray("rows").length());
		assertEquals("<a href='javascript:void(0);' onclick='billInvoiceMigrationPopUp()'>Edit the bill</a>",
				ofContract.getJSONArray("rows").getJSONObject(0).getString("EditBillDetail"));
	}
}
