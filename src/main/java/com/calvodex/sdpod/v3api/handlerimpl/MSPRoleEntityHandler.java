/*
 * Narrows the parent's role list. SCPSalesRep is always excluded, and SDReleaseManager is also
 * excluded under an SCP license.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.entity.Entity;

public class MSPRoleEntityHandler extends RoleEntityHandler {

	public MSPRoleEntityHandler(Entity entity) {
		super(entity);
	}
	
	@Override
	protected Criteria getAllRolesCriteria() throws Exception{
		// Each exclusion is ANDed onto the parent criteria, so this override can only remove
		// roles.
		Criteria criteria  = super.getAllRolesCriteria();
		if(ServiceDeskUtil.isSCPLicense()) {
			criteria = criteria.and(new Criteria(Column.getColumn("AaaRole", "NAME"), "SDReleaseManager", QueryConstants.NOT_EQUAL));
		}
		criteria = criteria.and(new Criteria(Column.getColumn("AaaRole", "NAME"), "SCPSalesRep", QueryConstants.NOT_EQUAL));
		return criteria;
	}
}
