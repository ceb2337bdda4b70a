/*
 * Struts action behind the billing page, which shows either a bill list or a timesheet view. The
 * view is resolved from the request, the stored preference and whether the BillingContract module
 * is enabled, and a changed choice is saved back as the user's preference. In bill list mode it
 * saves a bill's paid status, loads a bill into the form for editing, or regenerates a bill as the
 * main bill from values cached per user and contract, then exposes the billing report module's sub
 * reports. In timesheet mode it sets the available views and the selected view name. Both modes
 * end on the "billingreportlist" forward unless the license check fails.
 */
package com.adventnet.servicedesk.reports.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mspdesk.billing.datasource.BillValues;
import com.adventnet.mspdesk.cache.util.MSPCacheUtil;
import com.adventnet.mspdesk.util.AccountBillNotification;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPBillingUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.reports.form.BillingReportForm;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONObject;

public class BillingReportAction extends Action {

	private static Logger logger = Logger.getLogger(BillingReportAction.class
			.getName());

	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
			
		// Personalization is resolved first because its result picks the branch, and "tabName" is
		// set for both views.
		String personalize = handleUserPersonalization(request);
		SDResourceBundle bnd = new SDResourceBundle(request);
		request.setAttribute("tabName", bnd.getString("sdp.msp.header.billing"));
		if (personalize.equals("bill_list")) {
				// An SCP license without the BillingContract module is sent to AuthError before
				// any form handling.
				if(ServiceDeskUtil.getInstance().isSCPLicense() && !ServiceDeskUtil.getInstance().isModuleEnabled("BillingContract")){
					return mapping.findForward("AuthError");
				}
			BillingReportForm f = (BillingReportForm) form;
			// A non-null update button means the edit form was submitted, and it takes priority
			// over the mode parameter, so a save never also loads or regenerates a bill.
			if (f.getUpdateButton() != null) {
				updateBillValues(f);
				ServiceDeskUtil.addSuccessMessage(request,
						bnd.getString("sdp.msp.bill.savesuccess"));

			} else {
				// Any mode other than "edit" or "changeBill", including none, only lists bills.
				if ("edit".equals(request.getParameter("mode"))) {
					setBillingReportDetails(f, request);
				} else if ("changeBill".equals(request.getParameter("mode"))) {
					try {
						changeAsMainBill(request);
						ServiceDeskUtil
								.addSuccessMessage(
										request,
										bnd.getString("sdp.msp.bill.main.done.success"));
					} catch (ServiceDeskException e) {
						// Only ServiceDeskException becomes a failure message; other exceptions
						// from changeAsMainBill leave execute uncaught.
						e.printStackTrace();
						ServiceDeskUtil
								.addFailureMessage(
										request,
										bnd.getString("sdp.msp.changebill.exception"), true);
					}
				}
			}
			// The module id is looked up by its name key and feeds both the sub-report list and
			// the "mod_ID" attribute.
			Long rep = (Long) DBUtilities.getInstance().getResultObject(
					"Report_Modules",
					new Criteria(Column.getColumn("Report_Modules",
							"MODULE_NAME"),
							"sdp.reports.customReport.billingreports",
							QueryConstants.EQUAL), "MODULE_ID");
			request.setAttribute("sub_reports", ReportUtil.getInstance()
					.getSummarySubReports(rep).keySet().toArray());
			request.setAttribute("mod_ID", rep);

			// This runs after any changeAsMainBill call in the same request, which reads one of
			// this user's report properties.
			ReportUtil.getInstance().clearUserProperties(
					ServiceDeskUtil.getInstance().getLoggedInUserID(request));

		} else {
			String viewType = null;
			try {
				request.setAttribute("defaultViews", MSPBillingUtil.getInstance()
						.getAllTimeEntryViews());
				// The view name is the request parameter, then the saved TIMESHEETS_VIEWNAME
				// preference when a user id exists, then "Billable Timesheets".
				viewType = request.getParameter("viewName");
				logger.log(Level.INFO, "viewName is : {0} ", viewType);

				if (viewType == null) {
					if (ServiceDeskUtil.getInstance().getUserId() != null) {
						viewType = ServiceDeskUtil.getInstance()
								.getUserPreference(request,
										"TIMESHEETS_VIEWNAME");
					}
					if (viewType == null) {
						viewType = "Billable Timesheets";
					}
				}
				request.setAttribute("viewName", viewType);
			} catch (Exception e) {
				// Failures are only logged, so "viewName" may stay unset while the forward still
				// happens.
				logger.log(Level.SEVERE,
						"Exception while getting the timesheet views :  " + e);
			}
		}

		return mapping.findForward("billingreportlist");
	}

	/**
	 * The request parameter wins, then the stored Billing_Preference, then "bill_list", and a
	 * disabled BillingContract module forces "timesheet" over all of them. For example, a stored
	 * "bill_list" with no parameter and the module off gives "timesheet", which is saved because
	 * it differs from the stored value.
	 */
	private String handleUserPersonalization(HttpServletRequest request)
			throws Exception {

		String personalize = request.getParameter("personalize");
		String userPreference = ServiceDeskUtil.getInstance()
				.getUserPreference(request, "Billing_Preference");

		if (personalize == null) {
			personalize = userPreference;
		}

		if (personalize == null) {
			personalize = "bill_list";
		}

		if(!(ServiceDeskUtil.getInstance().isModuleEnabled("BillingContract"))) {
			personalize = "timesheet";
		}

		if (!personalize.equals(userPreference)) {
			ServiceDeskUtil.getInstance().setUserPreference(request,
					"Billing_Preference", personalize);
		}
		request.setAttribute("userPref", personalize);
		return personalize;
	}

	/**
	 * The paid date is parsed as yyyy-MM-dd even when the bill is unpaid, but it is stored only
	 * when paid, and BILLPAIDDATE is cleared otherwise. BILLUPDATETECH records the current user.
	 */
	private void updateBillValues(BillingReportForm f) throws Exception {

		boolean billPaid = f.getBillPaid();
		String billPaidDate = f.getBillPaidDate();
		Long billPaidTime = new Long(DateTime.dateInLong(billPaidDate,
				"yyyy-MM-dd"));
		Long billId = f.getViewBillId();

		UpdateQueryImpl uql = new UpdateQueryImpl("BillHistory");
		uql.setCriteria(new Criteria(Column.getColumn("BillHistory", "BILLID"),
				billId, QueryConstants.EQUAL));
		uql.setUpdateColumn("BILLPAID", billPaid);
		uql.setUpdateColumn("BILLPAIDDATE", (billPaid ? billPaidTime : null));
		uql.setUpdateColumn("BILLUPDATETECH", ServiceDeskUtil.getInstance()
				.getUserId());
		ResourcesUtil.getInstance().update(uql);
	}

	private void setBillingReportDetails(BillingReportForm f,
			HttpServletRequest req) throws Exception {

		// A missing or non-numeric billId makes the Long constructor throw.
		Long billId = new Long(req.getParameter("billId"));

		JSONObject billDetailsJson = null;
		APIRequest apiRequest = null;
		
		apiRequest = SDPAPIUtil.invokeAPICall("billhistory", billId, EntityOperation.GET, null,null,null, null,
				  true, false, false, MDHThreadLocal.getUserId(),true,null,true,true);
		
		// The form is filled only when the bill history GET reports SUCCESS; otherwise it is left
		// as it was.
		if (apiRequest.er.getFinalStatus().equals(MessageType.SUCCESS)) {
			billDetailsJson = (JSONObject) apiRequest.er.getResultJSON(EntityOperation.GET).opt("billhistory");

		}

		if (billDetailsJson != null) {

			JSONObject accountcontractObject = (JSONObject) billDetailsJson
					.get("accountcontract");
			JSONObject attachementObject = (JSONObject) billDetailsJson
					.get("attachments");

			JSONObject billDateObject = (JSONObject) billDetailsJson
					.get("billdate");
			JSONObject accountObject = (JSONObject) billDetailsJson
					.get("account");

			// Numeric fields such as the date value, contract id and amount are parsed from
			// strings, so "150.5" becomes 150.5.
			String billDate = ServiceDeskUtil.getDateAsString(ServiceDeskUtil
					.getInstance().getUserId(),
					Long.parseLong((String) billDateObject.get("value")), "N/A");

			f.setAccountName((String) accountObject.get("name"));
			f.setContractName((String) accountcontractObject.get("name"));
			f.setContractNumber((String) accountcontractObject
					.get("contractnumber"));
			f.setServicePlanName(MSPBillingUtil
					.getInstance()
					.getServicePlanForContract(
							Long.parseLong((String) accountcontractObject
									.get("id"))).getServicePlanName());
			f.setBillDate(billDate);
			f.setBillAmount(Double.parseDouble((String) billDetailsJson
					.get("billamount")));
			f.setBillPaid((Boolean) billDetailsJson.get("billpaid"));

			// A JSON null updater falls back to the localized "none" label, and no techId
			// attribute is set.
			if (!billDetailsJson.isNull("billupdatetech")) {
				JSONObject updateTechObject = (JSONObject) billDetailsJson
						.get("billupdatetech");
				f.setLastUpdatedBy((String) updateTechObject.get("name"));
				req.setAttribute("techId", (String) updateTechObject.get("id"));

			} else {
				f.setLastUpdatedBy(ResourcesUtil.getInstance()
						.getResourceBundle(req).getString("sdp.admin.requesterDef.none"));

			}
			f.setBillFile((String) attachementObject.get("content_url"));
			f.setBillName((String) attachementObject.get("name"));

			if (!billDetailsJson.isNull("billpaiddate")) {
				JSONObject billPaidObject = (JSONObject) billDetailsJson
						.get("billpaiddate");
				// Formatting as yyyy-MM-dd matches the pattern updateBillValues parses when the
				// form is saved back.
				f.setBillPaidDate(DateTime.longdateToString(Long
						.parseLong((String) billPaidObject.get("value")),
						"yyyy-MM-dd"));
			}
		}


	}

	private void changeAsMainBill(HttpServletRequest request) throws Exception {

		// Regenerates the bill as the main bill in a fixed order: read the row, find the cached
		// values, update billing status, drop the cache entry, export and attach the HTML report,
		// reset the row, then optionally mail.
		Long billId = new Long(request.getParameter("billId"));
		DataObject dob = DataAccessUtil.getInstance().get("BillHistory",
				new Criteria(new Column("BillHistory", "BILLID"), billId,
						QueryConstants.EQUAL));
		Row billRow = dob.getRow("BillHistory");
		Long accId = (Long) billRow.get("ACCOUNTID");
		Long contractId = (Long) billRow.get("CONTRACTID");
		Long billStartDate = (Long) billRow.get("BILLSTARTDATE");
		Long billEndDate = (Long) billRow.get("BILLENDDATE");

		String accName = AccountUtil.getInstance().getAccountName(accId);
		StringBuilder bill = new StringBuilder("..");
		bill.append(File.separator).append("tempbillreports")
				.append(File.separator);
		String pathAtt = bill.toString();

		// Only the directory is created here; the report file itself is written by
		// writeStreamToFile.
		File copyBillFile = new File(pathAtt);
		copyBillFile.mkdirs();

		// The path is relative to the working directory, so account "A/B" gives
		// ../tempbillreports/A_B_<millis>.html.
		bill.append(toFileNamePart(accName)).append("_").append(System.currentTimeMillis())
				.append(".html");
		pathAtt = bill.toString();
		copyBillFile = new File(pathAtt);

		Long userId = ServiceDeskUtil.getInstance().getUserId();
		// The key is stored under "<userId>_cacheKey_<contractId>", so user 4 and contract 9 read
		// "4_cacheKey_9".
		String cacheKey = (String) ReportUtil.getInstance()
				.getUserReportProperties(
						userId + "_cacheKey_" + contractId);

		BillValues bv = (BillValues) MSPCacheUtil.getFromCache(cacheKey);

		if (bv == null) {
			// Missing cached values abort before the billing status, files or row are touched.
			throw new ServiceDeskException("Wrong try");
		}
		// The billing status is updated only once the cached values are found.
		MSPBillingUtil.getInstance().updateBillingStatus(billStartDate,
				billEndDate, contractId, accId, billId);
		double billAmt = Double.parseDouble(bv.getNetAmount());
		double closingBalance = Double.parseDouble(bv.getClosingBalance());

		// Drops the cached amounts (a null value removes the key) once they have been read.
		MSPCacheUtil.addToCache(cacheKey, null, null);

		ReportUtil.getInstance().writeStreamToFile(ReportUtil.getInstance()
				.getDesignerObject(userId, request).export("HTML"), pathAtt);
		MSPBillingUtil.getInstance().handleBillInvoiceAttachment(billId,
				pathAtt);

		// The cast truncates toward zero, so a closing balance of 12.9 is stored as 12.
		long closebal = (long) closingBalance;
		// The row is reset to unpaid with the new amount, and its paid date, updater and BILLFILE
		// are cleared before persisting.
		billRow.set("BILLPAID", false);
		billRow.set("BILLAMOUNT", billAmt);
		billRow.set("BILLFILE", "");
		billRow.set("BILLPAIDDATE", null);
		billRow.set("BILLUPDATETECH", null);
		billRow.set("CLOSINGBALANCE", closebal);
		dob.updateRow(billRow);

		ResourcesUtil.getInstance().update(dob);
		// Mail goes out only when sendMail equals "true" in any case, after the database update.
		if ("true".equalsIgnoreCase(request.getParameter("sendMail"))) {
			AccountBillNotification.getInstance().sendContractReport(pathAtt,
					contractId, accId);
		}
	}

	/**
	 * Both separator kinds are replaced, so the account name cannot add directory levels; null is
	 * returned as null, which StringBuilder.append writes as "null".
	 */
	private static String toFileNamePart(String name) {
		if (name == null) {
			return null;
		}
		return name.replace('/', '_').replace('\\', '_');
	}

	/**
	 * Copies in 1 KB chunks. An IOException is printed and rethrown; both files are closed either way.
	 */
	public void copyFile(File src, File dest) throws Exception {
		InputStream inStream = null;
		OutputStream outStream = null;
		try {

			inStream = new FileInputStream(src);
			outStream = new FileOutputStream(dest);

			byte[] buffer = new byte[1024];

			int length;
			// copy the file content in bytes
			while ((length = inStream.read(buffer)) > 0) {

				// Only the bytes read are written, so a short final chunk carries no leftover
				// buffer data.
				outStream.write(buffer, 0, length);

			}

		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (inStream != null) {
				inStream.close();
			}
			if (outStream != null) {
				outStream.close();
			}
		}
	}
}
