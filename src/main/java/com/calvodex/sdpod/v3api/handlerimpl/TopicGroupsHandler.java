/*
 * Controls access to topic-group records and how they are queried. isAuthorized runs checks in
 * order and returns false at the first failure; for updates or deletes it throws if the stored
 * name is "Default group". applyEntityScope narrows list queries for web-client callers.
 * getCriteriaForRelationship finds the topic groups of a given solution through the mapping table.
 * Each override calls its parent method, so the base checks and scoping still apply.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;

import org.json.JSONArray;

public class TopicGroupsHandler extends DefaultEntityHandler {
	
	public TopicGroupsHandler(Entity en) {
		super(en);
	}

	@Override
	public boolean isAuthorized(AuthInfo authInfo, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		// The license check comes first, so when it fails no other check runs.
		if (!ServiceDeskUtil.isSCPLicense()) {
			return false;
		}
		
		if(!super.isAuthorized(authInfo, definedRoles, eob, apiRequest)) {
			return false;
		}
		
		// Only system users or technicians pass; any other caller is refused even after the parent
		// check succeeds.
		if (!ServiceDeskUtil.getInstance().isSystemUserInAPI() && !ServiceDeskUtil.getInstance().isTechnicianInAPIContext()) {
			return false;
		}
		if(apiRequest.operation == EntityOperation.UPDATE || apiRequest.operation == EntityOperation.DELETE) {
			// The name is read from the bean as stored before the change, so renaming the default
			// group is still caught; the comparison ignores case, so "DEFAULT GROUP" is blocked
			// too.
			String topicGroupName = apiRequest.authInfo.oldBean.getString("name");
			if("Default group".equalsIgnoreCase(topicGroupName)) {
				throw new SDPAPIException("sdp.msp.default.topicgroup.modify", 4007);
			}
		}
		return true;
	}
	
	@Override
	public void applyEntityScope(SelectQuery query) {
		super.applyEntityScope(query);
		
		APIRequest apiRequest = APIContext.getAPIRequest();
		
		// With no request in context, or a caller that is not the web client, the parent scope is
		// left unchanged.
		if (apiRequest != null && apiRequest.isFromWebClient()) {
			// exclude the topic group with id -1
			Criteria def_criteria = new Criteria(Column.getColumn("KB_TopicGroup", "TOPICGROUPID"), -1, QueryConstants.NOT_EQUAL);
			// Merging keeps any criteria the parent scope already set rather than replacing them.
			query.setCriteria(APIFrameworkUtil.mergeCriteria(query.getCriteria(), def_criteria));
		}
	}

	@Override
	protected Criteria getCriteriaForRelationship(SelectQuery sq, Entity referringEntity, Long referringEntityId, Field referringField) throws SDPAPIException {
		// Only a solution parent with a known id takes this path; every other relationship falls
		// back to the parent's logic.
		if (referringEntity != null && referringEntityId != null && "solution".equalsIgnoreCase(referringEntity.getName())) {
			// The inner joins link KB_TopicGroup to TopicGroupMapping by TOPICGROUPID and then to
			// Solution by TOPICID, so only groups mapped to that solution's topic can match.
			sq.addJoin(new Join("KB_TopicGroup", "TopicGroupMapping", new String[] { "TOPICGROUPID" }, new String[] { "TOPICGROUPID" }, Join.INNER_JOIN));
			sq.addJoin(new Join("TopicGroupMapping", "Solution", new String[] { "TOPICID" }, new String[] { "TOPICID" }, Join.INNER_JOIN));
			sq.addSelectColumn(Column.getColumn("KB_TopicGroup", "*"));
			sq.addSelectColumn(Column.getColumn("TopicGroupMapping", "*"));
			return new Criteria(Column.getColumn("Solution", "SOLUTIONID"), referringEntityId, QueryConstants.EQUAL);

		}
		return super.getCriteriaForRelationship(sq, referringEntity, referringEntityId, referringField);
	}
}
