package com.adventnet.mspdesk.billing.datasource;

/** The amounts of a generated bill, as the bill report shows them. */
public class BillValues {
	private final String netAmount;
	private final String closingBalance;

	public BillValues(String netAmount, String closingBalance) {
		this.netAmount = netAmount;
		this.closingBalance = closingBalance;
	}

	public String getNetAmount() {
		return netAmount;
	}

	public String getClosingBalance() {
		return closingBalance;
	}
}
