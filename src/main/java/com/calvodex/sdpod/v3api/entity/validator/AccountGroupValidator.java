/*
 * Validates account group records by refusing to add a new group once the number of stored groups
 * reaches a limit read from global configuration, then hands off to the templating validator for
 * the usual field checks.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.servicedesk.v3api.utils.APICodes;

import java.util.Map;

public class AccountGroupValidator extends TemplatingEntityValidator{


	public AccountGroupValidator(Entity ent) {
		super(ent);
	}

	@Override
	public boolean doFieldValidation(Map<String, FieldDiff> diff, APIRequest apiRequest, EntityBeanObject currentBean) throws Exception {
		// Only adds are counted against the limit; updates go straight to the parent.
		if (apiRequest.operation ==  EntityOperation.ADD) {
			checkForMaxAGCount();
		}
		return super.doFieldValidation(diff, apiRequest, currentBean);
	}
	
	private void checkForMaxAGCount() throws Exception {
		// The limit is read again on every add and parsed from the config value's string form, so
		// a non-numeric setting fails here with NumberFormatException.
		long maxAGAllowed =  Long.parseLong(ServiceDeskUtil.getInstance().getGlobalConfigParamValue("AccountGroups", "Max_Limit").toString());
		// The check uses >= because the count excludes the group being added: with a limit of 10
		// and 10 existing groups, the 11th add is rejected.
		if (getAGCount() >= maxAGAllowed) {
			throw new SDPAPIException("common.limit.message",maxAGAllowed, APICodes.CodeEnum.MAX_LENGTH_EXCEEDED.getCode(),null);
		}
	}

	private long getAGCount() throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("AccountGroupsDefinition"));
		// Counts GROUPID values over the whole AccountGroupsDefinition table, with no filter.
		query.addSelectColumn(Column.getColumn("AccountGroupsDefinition", "GROUPID").count());
		return DButilities.getInstance().executeAndGetCountFromDB(query, 1);
	}
}
