package com.adventnet.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPBillingUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.servicedesk.utils.MSPWorkOrderToCIUtil;
import com.calvodex.servicedesk.utils.WorkOrderToCIUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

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
		DataObject dobj = new DataObject();
		Row contract = new Row("WorkOrderToContract");
		contract.set("WORKORDERID", woId);
		contract.set("CONTRACTID", MSPBillingUtil.getInstance().getActiveContract(newAccountId));
		dobj.addRow(contract);
		ResourcesUtil.getInstance().add(dobj);
	}

	/** The first department on the site (DepartmentDefinition), as text, or null. */
	public String getDepartmentId(String siteId) throws Exception {
		Object dept = DBUtilities.getInstance().getValue("DepartmentDefinition", "SITEID", Long.valueOf(siteId), "DEPTID");
		return dept == null ? null : dept.toString();
	}

	/** Unlinks the request's assets that are not at the new site (ResourceLocation.SITEID). */
	public void clearWorkOrderAssociations(Long woId, Long newSiteId) throws Exception {
		Vector assets = DBUtilities.getInstance().getResultVector("WorkOrderToCI",
				new Criteria(Column.getColumn("WorkOrderToCI", "WORKORDERID"), woId, QueryConstants.EQUAL), "CIID");
		List<Long> elsewhere = new ArrayList<>();
		for (Object asset : assets) {
			Object site = DBUtilities.getInstance().getValue("ResourceLocation", "RESOURCEID", asset, "SITEID");
			if (newSiteId == null || !newSiteId.equals(site)) {
				elsewhere.add((Long) asset);
			}
		}
		((MSPWorkOrderToCIUtil) WorkOrderToCIUtil.getInstance()).removeAssetsForWorkOrder(woId, elsewhere);
	}

	/** Moves the request's tasks (TaskDetails.WORKORDERID) from the old account to the new one (TaskAccountMapping). */
	public void updateWorkOrderAssociatedTaskAccount(Long woId, Long newAccountId, Long oldAccountId) throws Exception {
		Vector tasks = DBUtilities.getInstance().getResultVector("TaskDetails",
				new Criteria(Column.getColumn("TaskDetails", "WORKORDERID"), woId, QueryConstants.EQUAL), "TASKID");
		if (tasks.isEmpty()) {
			return;
		}
		UpdateQueryImpl update = new UpdateQueryImpl("TaskAccountMapping");
		update.setUpdateColumn("ACCOUNTID", newAccountId);
		update.setCriteria(new Criteria(Column.getColumn("TaskAccountMapping", "TASKID"), tasks.toArray(), QueryConstants.IN)
				.and(new Criteria(Column.getColumn("TaskAccountMapping", "ACCOUNTID"), oldAccountId, QueryConstants.EQUAL)));
		RelationalAPI.getInstance().update(update);
	}

	/** Stops sharing the request (SharedRequest) with users outside its new account. */
	public void handleSharedRequestForAccountChange(Long woId) throws Exception {
		Long account = MSPDeskUtil.getInstance().getWOAccountId(woId);
		Vector users = DBUtilities.getInstance().getResultVector("SharedRequest",
				new Criteria(Column.getColumn("SharedRequest", "WORKORDERID"), woId, QueryConstants.EQUAL), "USERID");
		for (Object user : users) {
			if (!AccountUtil.getInstance().getUserAccounts((Long) user).contains(account)) {
				ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("SharedRequest", "WORKORDERID"), woId, QueryConstants.EQUAL)
						.and(new Criteria(Column.getColumn("SharedRequest", "USERID"), user, QueryConstants.EQUAL)));
			}
		}
	}
}
