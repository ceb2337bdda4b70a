/*
 * Activates the work orders of unapproved users and ties them to a client account. It wraps the
 * inherited activation with account association before it and per-work-order account handling
 * after it.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.MSPWorkOrderUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Logger;

public class MSPUnapprovedUserUtil extends UnapprovedUserUtil{
	private static Logger logger = Logger.getLogger(MSPUnapprovedUserUtil.class.getName());
	private static MSPUnapprovedUserUtil instance = null;
	public static MSPUnapprovedUserUtil getInstance() {
		if(instance == null) {
			instance = new MSPUnapprovedUserUtil();
		}
		return instance;
	}
	
	@Override
	public ArrayList activateUnknownUsersWO(DataObject dobj, Long accountId, Long siteId, Long deptId,Long parentUserId) throws Exception {
		// A given parent user overrides the passed account and site with that user's own account
		// and site.
		if(parentUserId!=null){
			accountId=AccountUtil.getInstance().getRequesterAccount(parentUserId);
			siteId=ServiceDeskUtil.getInstance().getUserSite(parentUserId);
		}
		if(accountId != null) {
			// Association runs before super.activateUnknownUsersWO, so the parent activation works
			// on a data object already linked to the account.
			MSPWorkOrderUtil.getInstance().associateWOToAccount(accountId,dobj, parentUserId);
		}
		ArrayList woIdList = super.activateUnknownUsersWO(dobj, accountId, siteId, deptId,parentUserId);
		// Runs for every WorkOrder row even when accountId is null, with null as the second
		// argument.
		Iterator it = dobj.getRows("WorkOrder");
		while (it.hasNext()) {
			Row woRow = (Row) it.next();
			Long woId = (Long) woRow.get("WORKORDERID");
			MSPWorkOrderUtil.getInstance().handleWOUponAccountChange(woId,null, accountId, siteId);
		}
		return woIdList;
	}
	
}
