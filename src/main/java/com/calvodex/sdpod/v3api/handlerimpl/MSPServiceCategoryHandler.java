/*
 * Adds account-based limits on which service categories a request or request_maintenance record
 * may reference. getBaseCriteriaForAllowedValues narrows the categories offered, and
 * checkAllowedValueAndGetID rejects a submitted category outside the account's set. Both read the
 * account from AccountThreadLocal, so it must be set on the current thread first.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.workorder.MSPWorkOrderAPIUtil;
import com.calvodex.servicedesk.utils.AccountThreadLocal;
import com.calvodex.servicedesk.utils.MSPServiceCatalogUtil;
import com.calvodex.servicedesk.v3api.utils.APICodes;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MSPServiceCategoryHandler extends ServiceCategoryHandler {
	public MSPServiceCategoryHandler(Entity entity) {
		super(entity);
	}

	protected Criteria getBaseCriteriaForAllowedValues(Criteria crit,
			Entity referringEntity, Field referringField,
			Long referringEntityId, Object thisEntityData,
			Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest)
					throws Exception {
		Criteria  baseCriteria = super.getBaseCriteriaForAllowedValues(crit,referringEntity,  referringField, referringEntityId, thisEntityData, currentValueInDB, joins, apiRequest);
		String referringEntityName = referringEntity.getName();
		// Narrowing applies only to request and request_maintenance, and only when
		// restrictAccountOnServiceCategoryInRequestAllowedValues holds for this user and account.
		if(getReferEntityAccountBased(referringEntityName) && MSPWorkOrderAPIUtil.getInstance().restrictAccountOnServiceCategoryInRequestAllowedValues(apiRequest.userId, AccountThreadLocal.getAccountId())) { //For account based service catalog restrictions
			Long accountId = AccountThreadLocal.getAccountId();
			// With no account on the thread, account 0 is used to build the category criteria.
			if(accountId == null) {
				accountId = 0L;
			}
			Criteria accountCriteria = MSPServiceCatalogUtil.getInstance().getCriteriaForAccountBasedServiceCategories(accountId, apiRequest.userId);
			// A null account criterion leaves baseCriteria as is. Otherwise it is ANDed on, or
			// used alone when baseCriteria was null.
			if(accountCriteria != null) {
				if(baseCriteria == null) {
					baseCriteria = accountCriteria;
				}else {
					baseCriteria = baseCriteria.and(accountCriteria);
				}
			}
		}
		return baseCriteria;
	}

	private boolean getReferEntityAccountBased(String referringEntity) {
		return "request".equals(referringEntity) || "request_maintenance".equals(referringEntity);
	}

	public Long checkAllowedValueAndGetID(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject thisEntityJSON, Long currentValueInDB) throws Exception {
		Long value =  super.checkAllowedValueAndGetID(referringEntity, referringField, referringEntityId, thisEntityJSON, currentValueInDB);
		// Checks run only after the parent accepted a non-null value, and only without an SCP
		// license.
		if(value != null && !ServiceDeskUtil.isSCPLicense()) { 
			if(referringEntity != null && getReferEntityAccountBased(referringEntity.getName())) {
				Long threadLocalAccount = AccountThreadLocal.getAccountId();
				// With a real account, the id must be in that account's category list. For
				// example, an account allowing 10 and 11 rejects 12 with INVALID_VALUE on the
				// field.
				if(threadLocalAccount != null && (threadLocalAccount).longValue() != 0) {					
					List<Long> serviceCategories = MSPServiceCatalogUtil.getInstance().getServiceCategoriesListForAccount(threadLocalAccount);
					if(!(serviceCategories).contains(value)) {
						throw new SDPAPIException(APICodes.CodeEnum.INVALID_VALUE.getCode(), referringField.getName());
					} 
				}else {
					// With no account or account 0, ServiceDefinition is queried for this id under
					// the account-0 criteria of the current request's user. No matching row means
					// INVALID_VALUE, and a null criterion skips the check.
					Criteria accountCriteria = MSPServiceCatalogUtil.getInstance().getCriteriaForAccountBasedServiceCategories(0L, APIContext.getAPIRequest().userId);
					if(accountCriteria != null) {
						Criteria serviceIdCriteria = new Criteria(Column.getColumn("ServiceDefinition", "SERVICEID"), value, QueryConstants.EQUAL);
						serviceIdCriteria = serviceIdCriteria.and(accountCriteria);
						DataObject services = DataAccessUtil.getInstance().get("ServiceDefinition", serviceIdCriteria);
						if(services == null || services.isEmpty()) {
							throw new SDPAPIException(APICodes.CodeEnum.INVALID_VALUE.getCode(), referringField.getName());
						}
					}
				}
			}
			return value;
		}
		return value;
	}
}
