package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import org.json.JSONArray;

/** Users (requesters): changed by administrators, and by the program's own work as the system user. */
public class UserHandler extends DefaultEntityHandler {

	public UserHandler(Entity entity) {
		super(entity);
	}

	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		return ServiceDeskUtil.getInstance().getSystemUser().equals(apiRequest.userId) || super.isAuthorized(info, definedRoles, eob, apiRequest);
	}
}
