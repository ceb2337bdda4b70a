/*
 * Channels go through DefaultEntityHandler's generic flow with three additions. Single-record
 * reads must also pass a per-channel user check from ChannelUtil. The list_info filter_by clause
 * is merged into the list's search criteria. ChannelUtil's reload is requested before each add,
 * update and delete.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.utils.ChannelUtil;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Channels (CHANNEL): a channel is opened only by the users ChannelUtil allows; list_info.filter_by {"name": ..}
 * lists "all_channels" or the channels of one type; every change reloads ChannelUtil's channels.
 */
public class ChannelHandler extends DefaultEntityHandler {

	public ChannelHandler(Entity entity) {
		super(entity);
	}

	@Override
	public boolean isAuthorized(AuthInfo authInfo, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		// The role check runs first, and && stops there when it fails. Only a GET with an id is
		// checked per user, because a GET without an id is a list; add, update and delete skip the
		// check.
		return super.isAuthorized(authInfo, definedRoles, eob, apiRequest) && (apiRequest.operation != EntityOperation.GET
				|| apiRequest.entityId == null || ChannelUtil.getInstance().isUserAllowed(apiRequest.entityId, apiRequest.userId));
	}

	@Override
	protected Criteria getSearchCriteria(ListInfo input, SelectQuery sq) throws Exception {
		// The filter_by criteria are combined with the generic search_criteria, so both narrow the
		// list.
		return APIFrameworkUtil.mergeCriteria(super.getSearchCriteria(input, sq), getFilterCriteria(sq, input, APIContext.getAPIRequest().navigationInfo));
	}

	/** The criteria of list_info's filter_by: every channel for "all_channels", else the channels of that type; null without one. */
	protected Criteria getFilterCriteria(SelectQuery sq, ListInfo input, NavigationInfo navigationInfo) {
		String filterBy = input.getFilterBy();
		if (filterBy == null) {
			return null;
		}
		String name = new JSONObject(filterBy).optString("name");
		// A "name" of "all_channels", in any case, becomes ID not-equal-null, which keeps every
		// row. Any other value becomes an exact TYPE match. If "name" is absent, optString gives
		// "", so the match is on TYPE "".
		return "all_channels".equalsIgnoreCase(name) ? new Criteria(Column.getColumn("CHANNEL", "ID"), null, QueryConstants.NOT_EQUAL)
				: new Criteria(Column.getColumn("CHANNEL", "TYPE"), name, QueryConstants.EQUAL);
	}

	@Override
	protected EntityBeanObject add(APIRequest apiRequest) throws Exception {
		// The reload is requested before the generic add runs, so it is requested even when
		// authorization or validation then throws.
		ChannelUtil.getInstance().reloadAfterCommit();
		return super.add(apiRequest);
	}

	@Override
	protected EntityBeanObject update(APIRequest apiRequest) throws Exception {
		ChannelUtil.getInstance().reloadAfterCommit();
		return super.update(apiRequest);
	}

	@Override
	protected void delete(APIRequest apiRequest) throws Exception {
		ChannelUtil.getInstance().reloadAfterCommit();
		super.delete(apiRequest);
	}
}
