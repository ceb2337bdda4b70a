package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Criteria;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.HashMap;
import java.util.Map;

/** Helpers of the v3 API framework. */
public class APIFrameworkUtil {
	/** Both criteria ANDed; either may be null. */
	public static Criteria mergeCriteria(Criteria first, Criteria second) {
		return mergeCriteria(first, second, true);
	}

	public static Criteria mergeCriteria(Criteria first, Criteria second, boolean isAnd) {
		if (first == null) {
			return second;
		}
		if (second == null) {
			return first;
		}
		return isAnd ? first.and(second) : first.or(second);
	}

	/** The id of the record the reference points to, if it is among the field's allowed values in the current call; else 4001 on the field. */
	public static Long checkAllowedValueAndGetId(Entity entity, Field field, Long entityId, EntityBeanObject value, Object params) throws Exception {
		return entity.getHandler().checkAllowedValueAndGetID(APIContext.getAPIRequest(), field, value);
	}

	/** What isAuthorized is asked about for an entity's own operation, checked as the operation given, under the navigation's parent. */
	public static com.calvodex.sdpod.v3api.AuthInfo getAuthInfoForCustomOperation(Entity entity, com.calvodex.sdpod.v3api.EntityOperation operation,
			com.calvodex.sdpod.v3api.handler.NavigationInfo navigation, Field referringField, boolean fromLinks) {
		com.calvodex.sdpod.v3api.AuthInfo info = new com.calvodex.sdpod.v3api.AuthInfo(entity, operation);
		info.parentInfo = navigation;
		info.referringField = referringField;
		return info;
	}

	/** The ids in the call's URL by entity name: the record's, and its parent's for a sub-resource. */
	public static Map<String, Long> getEntityIDMap(APIRequest apiRequest) {
		Map<String, Long> ids = new HashMap<>();
		if (apiRequest.navigationInfo != null) {
			ids.put(apiRequest.navigationInfo.getParentEntity().getName(), apiRequest.navigationInfo.getParentId());
		}
		if (apiRequest.entityId != null) {
			ids.put(apiRequest.entity.getName(), apiRequest.entityId);
		}
		return ids;
	}

	/** Where a URL path such as /requests/5/notifications/attachments stands: the parent entity and record, and the sub-resource path. */
	public static com.calvodex.sdpod.v3api.handler.NavigationInfo getNavigationInfo(String urlPath) throws Exception {
		String[] parts = urlPath.replaceAll("^/+|/+$", "").split("/", 3);
		Entity parent = Entity.getByPlural(parts[0]);
		if (parent == null || parts.length < 3 || !parts[1].matches("\\d+")) {
			throw new com.calvodex.sdpod.v3api.SDPAPIException(com.calvodex.servicedesk.v3api.utils.APICodes.CodeEnum.NOT_FOUND.getCode());
		}
		return new com.calvodex.sdpod.v3api.handler.NavigationInfo(parent, Long.valueOf(parts[1]), parts[2]);
	}
}
