package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;

/** The role entity: the role list is restricted by getAllRolesCriteria(), which editions narrow. */
public class RoleEntityHandler extends DefaultEntityHandler {

	public RoleEntityHandler(Entity entity) {
		super(entity);
	}

	/** The roles that may be listed: every stored role. */
	protected Criteria getAllRolesCriteria() throws Exception {
		return new Criteria(Column.getColumn("AaaRole", "ROLE_ID"), null, QueryConstants.NOT_EQUAL);
	}

	@Override
	protected Criteria getListCriteria(APIRequest apiRequest) throws Exception {
		return APIFrameworkUtil.mergeCriteria(super.getListCriteria(apiRequest), getAllRolesCriteria());
	}
}
