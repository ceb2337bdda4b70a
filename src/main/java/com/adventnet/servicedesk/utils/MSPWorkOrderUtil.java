package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Iterator;

/** The account side of requests: their account (WorkOrderAccountMapping), site and billing contract. */
public class MSPWorkOrderUtil {
	private static final MSPWorkOrderUtil INSTANCE = new MSPWorkOrderUtil();

	public static MSPWorkOrderUtil getInstance() {
		return INSTANCE;
	}

	/** Maps each request of the DO (WorkOrder rows) to the account, in place of any account it had. */
	public void associateWOToAccount(Long accountId, DataObject woDO, Long parentUserId) throws Exception {
		Iterator<Row> rows = woDO.getRows("WorkOrder");
		DataObject mappings = new DataObject();
		while (rows.hasNext()) {
			Object woId = rows.next().get("WORKORDERID");
			ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("WorkOrderAccountMapping", "WORKORDERID"), woId, QueryConstants.EQUAL));
			Row mapping = new Row("WorkOrderAccountMapping");
			mapping.set("WORKORDERID", woId);
			mapping.set("ACCOUNTID", accountId);
			mappings.addRow(mapping);
		}
		ResourcesUtil.getInstance().add(mappings);
	}

	/**
	 * After the request's account changed: its site becomes the given one (the new account's default site when none is
	 * given) and its contract the new account's active contract (none without one).
	 */
	public void handleWOUponAccountChange(Long woId, Long oldAccountId, Long newAccountId, Long siteId) throws Exception {
		if (newAccountId == null) {
			return;
		}
		UpdateQueryImpl site = new UpdateQueryImpl("WorkOrder");
		site.setCriteria(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woId, QueryConstants.EQUAL));
		site.setUpdateColumn("SITEID", siteId != null ? siteId : AccountUtil.getInstance().getDefaultSiteForAccount(newAccountId));
		ResourcesUtil.getInstance().update(site);
		ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("WorkOrderToContract", "WORKORDERID"), woId, QueryConstants.EQUAL));
		SelectQuery contracts = new SelectQueryImpl(Table.getTable("AccountContract"));
		contracts.addSelectColumn(Column.getColumn("AccountContract", "*"));
		contracts.setCriteria(new Criteria(Column.getColumn("AccountContract", "ACCOUNTID"), newAccountId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("AccountContract", "ISACTIVECONTRACT"), true, QueryConstants.EQUAL)));
		Object contractId = ResourcesUtil.getInstance().get(contracts).getFirstValue("AccountContract", "CONTRACTID");
		if (contractId != null) {
			DataObject dobj = new DataObject();
			Row contract = new Row("WorkOrderToContract");
			contract.set("WORKORDERID", woId);
			contract.set("CONTRACTID", contractId);
			dobj.addRow(contract);
			ResourcesUtil.getInstance().add(dobj);
		}
	}
}
