package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.utils.AccountThreadLocal;
import org.json.JSONObject;

import java.util.ArrayList;

/** Assets (Resources, with their account, location, owner and product type tables). */
public class AssetEntityHandler extends DefaultEntityHandler {

	public AssetEntityHandler(Entity entity) {
		super(entity);
	}

	/** Assets as another record's allowed values: the given criteria, else every asset. */
	@Override
	protected Criteria getBaseCriteriaForAllowedValues(Criteria crit, Entity referringEntity, Field referringField, Long referringEntityId,
			JSONObject thisEntityJSON, ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception {
		return crit != null ? crit : new Criteria(Column.getColumn(entity.getTableName(), entity.getIdColumn()), null, QueryConstants.NOT_EQUAL);
	}

	/** An asset's site: one of the sites of the account the call works in (any site without one). */
	@Override
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField,
			JSONObject referEntJSON, ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception {
		Long accountId = AccountThreadLocal.getAccountId();
		if (!"site".equals(referEnt.getName()) || accountId == null || accountId == 0) {
			return baseCrit;
		}
		return APIFrameworkUtil.mergeCriteria(baseCrit, new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"), accountId, QueryConstants.EQUAL));
	}
}
