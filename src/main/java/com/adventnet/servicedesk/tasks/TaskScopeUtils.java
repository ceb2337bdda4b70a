package com.adventnet.servicedesk.tasks;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/** Which records the current user may see. */
public class TaskScopeUtils {
	private static final TaskScopeUtils INSTANCE = new TaskScopeUtils();

	public static TaskScopeUtils getInstance() {
		return INSTANCE;
	}

	/** Whether the user may view the record of the v3 entity: one of the user's accounts is the record's. */
	public boolean userAllowedToViewEntity(String entityName, Long id) throws Exception {
		Long account = MSPDeskUtil.getInstance().getEntityAccountID(entityName, id);
		return account != null && AccountUtil.getInstance().getUserAccounts(ServiceDeskUtil.getInstance().getUserIdFromAPIContext()).contains(account);
	}
}
