package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import org.json.JSONArray;

/**
 * The history of projects (ProjectHistory), written by the program and only read: of one project under its URL, or of
 * all projects at the top level. The project handler's getHistoryFilterCriteria chooses the entries listed.
 */
public class ProjectHistoryHandler extends DefaultEntityHandler {

	public ProjectHistoryHandler(Entity entity) {
		super(entity);
	}

	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		return EntityOperation.GET.equals(apiRequest.operation) && super.isAuthorized(info, definedRoles, eob, apiRequest);
	}

	@Override
	protected Criteria getListCriteria(APIRequest apiRequest) throws Exception {
		return null;
	}

	@Override
	protected Criteria getSearchCriteria(ListInfo input, SelectQuery sq) throws Exception {
		NavigationInfo navigation = APIContext.getAPIRequest().navigationInfo;
		ProjectHandler projects = (ProjectHandler) Entity.getByName("project").getHandler();
		return projects.getHistoryFilterCriteria(input, navigation == null ? null : navigation.getParentId(), navigation);
	}

	/** The criteria of the list_info's search_criteria on the history's own fields. */
	Criteria getFieldSearchCriteria(ListInfo input) throws Exception {
		return super.getSearchCriteria(input, null);
	}
}
