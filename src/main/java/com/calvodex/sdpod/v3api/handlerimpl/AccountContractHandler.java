/*
 * Adds account contract rules to the default entity handling: an extra authorization check when
 * contract attachments are reached, and a service plan join for allowed-value lookups.
 * isAuthorized can only deny before deferring to the parent, and the allowed-values query starts
 * from the parent's query before widening it.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPBillingUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccountContractHandler extends DefaultEntityHandler {

	public AccountContractHandler(Entity ent) {
		super(ent);
	}
	
	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		
		//deny attachment access from the contract page unless the user may view the account's billing contract
		if(info.referringField != null && "attachments".equals(info.referringField.getName())) {
			// On the attachments path the navigation parent is the contract, so its id is resolved
			// to the owning account before the user checks.
			Long contractId = apiRequest.navigationInfo.getParentId();
			Long accountId = MSPBillingUtil.getInstance().getAccountForContract(contractId);
			// Denied when the user has no access to that account, or holds neither the
			// associated-contract view permission nor the ViewBillingContract role; either of the
			// last two is enough.
			if(!AccountUtil.getInstance().isUserPermittedForAccount(accountId, null, false)
					|| (!MSPDeskUtil.getInstance().hasPermissionToViewAssociatedBillingContract() 
							&& !ServiceDeskUtil.getInstance().isUserContainsRole("ViewBillingContract"))) {
				return false;
			}
		}

	      return super.isAuthorized(info, definedRoles, eob, apiRequest);
	}
	
	@Override
	protected SelectQuery getSelectQueryForAllowedValues(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject params, APIRequest apiRequest) throws Exception {
        SelectQuery sq = super.getSelectQueryForAllowedValues(referringEntity, referringField, referringEntityId, params, apiRequest);
        // An inner join, so contracts without a matching ServicePlan row are left out of the
        // allowed values.
        sq.addJoin(new Join("AccountContract", "ServicePlan", new String[]{"SERVICEPLANID"}, new String[]{"SERVICEPLANID"}, Join.INNER_JOIN));
        // All ServicePlan columns are selected so the serviceplan field listed below has its plan
        // data in the result rows.
        sq.addSelectColumn(Column.getColumn("ServicePlan", "*"));
        return sq;
    }

    protected String[] getFieldsForAllowedValues(){
		return new String[] {"id", "contractname", "serviceplan", "roundoffvalue", "currency", "isactivecontract"};
	}

}
