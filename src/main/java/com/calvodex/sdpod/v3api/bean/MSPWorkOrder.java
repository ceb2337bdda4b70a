/*
 * Exposes the account, contract and billable flag of a request bean; account and contract are kept
 * as {"id": ..} references through the WorkOrder helpers.
 */
package com.calvodex.sdpod.v3api.bean;

/** The MSP request bean: its account, contract and billable flag. */
public class MSPWorkOrder extends WorkOrder {

	public Long getWorkOrderID() {
		return getId();
	}

	public Long getAccountID() {
		return refId("account");
	}

	public void setAccountID(Long accountId) {
		setRef("account", accountId);
	}

	public String getAccountName() {
		return refName("account");
	}

	public Long getAccountcontractID() {
		return refId("accountcontract");
	}

	public void setAccountcontractID(Long contractId) {
		setRef("accountcontract", contractId);
	}

	public Boolean getIsBillableRequest() {
		Object billable = opt("is_billable");
		// Parsed from its text, so only "true" in any letter case yields true; a JSON null reads
		// as null.
		return billable == null || NULL.equals(billable) ? null : Boolean.valueOf(billable.toString());
	}

	public void setIsBillableRequest(Boolean billable) {
		put("is_billable", billable == null ? NULL : billable);
	}
}
