/*
 * Gates the linking of changes to problems under MSP. Requesters are refused outright, and
 * link-based checks go straight to the base class. Adding a change under a problem must also pass
 * an account check between the two before base authorization runs.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.ManyToManyRelationship;

import org.json.JSONArray;

public class MSPProblemChangeAssociationHandler extends ProblemChangeAssociationHandler
{
	public MSPProblemChangeAssociationHandler(ManyToManyRelationship relationship) {
		super(relationship);
	}

	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception
	{
		// A null userId skips this check and falls through to the remaining rules.
		if(apiRequest.userId!=null && !ServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId))//Requesters may not create this association.
		{
			return false;
		}
		if (info.isFromLinks()) {
			return super.isAuthorized(info, definedRoles, eob, apiRequest);
		}
		
		String parentEntity= apiRequest.navigationInfo.getParentEntity().getName();
		Long parentEntityId = apiRequest.navigationInfo.getParentId();
		EntityOperation operation= info.originalEntityOperation;
		if(operation.equals(EntityOperation.ADD) && "problem".equals(parentEntity)){
			// The change id comes from the payload and the problem id from the navigation parent;
			// the helper takes the change id first.
			Long childEntityId= eob.getEntityBeanObject("change").getId();
			if(!MSPFactory.getMSPDeskUtil().checkproblemchangeaccountrestriction(childEntityId,parentEntityId)){
				return false;
			}
		}
		
		return super.isAuthorized(info, definedRoles, eob, apiRequest);
		
	}
	
}
