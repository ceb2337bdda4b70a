/*
 * Finds the account's requesters that have an e-mail address by joining RequesterAccountMapping to
 * AaaUser, then sends them one mail whose subject names the contract and whose body is the bill
 * file's text. The single shared instance holds no state.
 */
package com.adventnet.mspdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.framework.OutgoingMailServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** Mails the bills of contracts to their accounts. */
public class AccountBillNotification {
	private static final AccountBillNotification INSTANCE = new AccountBillNotification();

	public static AccountBillNotification getInstance() {
		return INSTANCE;
	}

	/** Mails the bill file's content to the account's requesters that have an address. */
	public void sendContractReport(String billFilePath, Long contractId, Long accountId) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("RequesterAccountMapping"));
		// The inner join keeps only mapping rows whose USERID has a matching AaaUser row.
		query.addJoin(new Join("RequesterAccountMapping", "AaaUser", new String[] {"USERID"}, new String[] {"USER_ID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("AaaUser", "*"));
		// Leaving out users with no EMAIL_ID keeps every entry in the address list non-null.
		query.setCriteria(new Criteria(Column.getColumn("RequesterAccountMapping", "ACCOUNTID"), accountId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("AaaUser", "EMAIL_ID"), null, QueryConstants.NOT_EQUAL)));
		List<String> to = new ArrayList<>();
		DataAccessUtil.getInstance().get(query).getRows("AaaUser").forEachRemaining(user -> to.add(user.getString("EMAIL_ID")));
		// With no addresses, no mail is sent and the bill file is never read.
		if (!to.isEmpty()) {
			// Files.readString reads the whole file as UTF-8 and throws before anything is sent if
			// the file is missing or unreadable.
			OutgoingMailServer.send(String.join(",", to), null, "Bill of " + MSPBillingUtil.getInstance().getContractNameFromContractId(contractId),
					Files.readString(Path.of(billFilePath)));
		}
	}
}
