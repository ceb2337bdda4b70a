/*
 * Struts form bean for the billing page. The framework calls reset, then copies request parameters
 * through the setters, and the action reads the getters. The paid flag and paid date come from the
 * submission. The other text, id and amount fields carry one bill's details for display.
 */
package com.adventnet.servicedesk.reports.form;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

import javax.servlet.http.HttpServletRequest;

/** The billing page's form: a bill's paid status as submitted, and the bill's details shown for editing. */
public class BillingReportForm extends ActionForm {
	/**
	 * Each text field stays null until the framework or the action sets it.
	 */
	private String updateButton, billPaidDate, accountName, contractName, contractNumber, servicePlanName, billDate, lastUpdatedBy, billFile, billName;
	/**
	 * Starts false and is set back to false on every reset, so only a submitted paid value makes
	 * it true.
	 */
	private Boolean billPaid = Boolean.FALSE;
	/**
	 * Null until an id is set.
	 */
	private Long viewBillId;
	/**
	 * A primitive, so an amount never set reads 0.0 rather than null.
	 */
	private double billAmount;

	/** An unticked paid box is not sent: it reads as not paid. */
	@Override
	public void reset(ActionMapping mapping, HttpServletRequest request) {
		// Only the paid flag is reset; if the framework reuses this form instance, the other
		// fields keep their earlier values.
		billPaid = Boolean.FALSE;
	}

	public String getUpdateButton() { return updateButton; }
	public void setUpdateButton(String updateButton) { this.updateButton = updateButton; }
	/**
	 * A Boolean wrapper: setBillPaid(null) leaves it null until the next reset, so callers testing
	 * it must allow for null.
	 */
	public Boolean getBillPaid() { return billPaid; }
	public void setBillPaid(Boolean billPaid) { this.billPaid = billPaid; }
	public String getBillPaidDate() { return billPaidDate; }
	public void setBillPaidDate(String billPaidDate) { this.billPaidDate = billPaidDate; }
	public Long getViewBillId() { return viewBillId; }
	public void setViewBillId(Long viewBillId) { this.viewBillId = viewBillId; }
	public String getAccountName() { return accountName; }
	public void setAccountName(String accountName) { this.accountName = accountName; }
	public String getContractName() { return contractName; }
	public void setContractName(String contractName) { this.contractName = contractName; }
	public String getContractNumber() { return contractNumber; }
	public void setContractNumber(String contractNumber) { this.contractNumber = contractNumber; }
	public String getServicePlanName() { return servicePlanName; }
	public void setServicePlanName(String servicePlanName) { this.servicePlanName = servicePlanName; }
	public String getBillDate() { return billDate; }
	public void setBillDate(String billDate) { this.billDate = billDate; }
	public double getBillAmount() { return billAmount; }
	public void setBillAmount(double billAmount) { this.billAmount = billAmount; }
	public String getLastUpdatedBy() { return lastUpdatedBy; }
	public void setLastUpdatedBy(String lastUpdatedBy) { this.lastUpdatedBy = lastUpdatedBy; }
	public String getBillFile() { return billFile; }
	public void setBillFile(String billFile) { this.billFile = billFile; }
	public String getBillName() { return billName; }
	public void setBillName(String billName) { this.billName = billName; }
}
