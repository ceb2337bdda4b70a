/*
 * Guards site writes and keeps site names unique within an account. GET keeps the default role
 * check, while add, edit and delete are decided by MSPSiteValidationUtil from the site id and
 * user. Both the add and edit paths check for a duplicate name before the generic code builds or
 * changes the rows. The add path checks with no site id and the edit path with the site's own id.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.site.MSPSiteValidationUtil;
import com.calvodex.servicedesk.v3api.utils.APICodes;
import org.json.JSONArray;
import org.json.JSONObject;

/** Sites of accounts: who may add, change or delete them, and one name per site within an account. */
public class MSPSiteEntityHandler extends DefaultEntityHandler {

	public MSPSiteEntityHandler(Entity entity) {
		super(entity);
	}

	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		// Reads keep the generic role-based authorization.
		if (apiRequest.operation == EntityOperation.GET) {
			return super.isAuthorized(info, definedRoles, eob, apiRequest);
		}
		// An add has no entityId, so siteId is null, and the final flag marks the call as an add.
		String siteId = apiRequest.entityId == null ? null : apiRequest.entityId.toString();
		return MSPSiteValidationUtil.getInstance().isUserPermittedForSiteCRUD(siteId, apiRequest.userId,
				apiRequest.operation == EntityOperation.ADD);
	}

	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		// Running the check before super.convertToDO means a duplicate name fails before any rows
		// are built.
		checkDuplicateName(null, apiRequest.inputData.getCurrentBeanObject());
		return super.convertToDO(apiRequest);
	}

	@Override
	protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
		checkDuplicateName(apiRequest.entityId.toString(), apiRequest.inputData.getCurrentBeanObject());
		super.updateDOForEdit(apiRequest, dobj);
	}

	private static void checkDuplicateName(String siteId, EntityBeanObject site) throws Exception {
		JSONObject account = site.optJSONObject("account");
		// optLong returns 0 when the account has no numeric id, so {"account": {}} checks against
		// 0L, while a missing account passes null.
		Long accountId = account == null ? null : account.optLong("id");
		if (MSPSiteValidationUtil.getInstance().isDuplicateSiteName(siteId, site.optString("name"), accountId)) {
			// The error names "name" as the invalid field.
			throw new SDPAPIException("common.calendar.invalidinputvalue", APICodes.CodeEnum.INVALID_VALUE.getCode(), "name");
		}
	}
}
