package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.release.utils.ReleaseUtil;

import java.util.ArrayList;

/**
 * Releases (ReleaseDetails), with the changes they roll out (ReleaseToChanges, field "changes"). A stored release may be
 * linked with the changes that ReleaseUtil's appendReleaseAssociationCriteria allows for it; a release being added, with none.
 */
public class ReleaseHandler extends DefaultEntityHandler {

	public ReleaseHandler(Entity entity) throws Exception {
		super(entity);
	}

	@Override
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField,
			Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
		Criteria criteria = super.modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, id, referringField, referEntData, currentValueInDB, joins, apiRequest);
		if (!"changes".equals(referringField.getName())) {
			return criteria;
		}
		return id == null ? new Criteria(Column.getColumn(referEnt.getTableName(), referEnt.getIdColumn()), null, QueryConstants.EQUAL)
				: ReleaseUtil.getInstance().appendReleaseAssociationCriteria(criteria, entity, referEnt, id);
	}
}
