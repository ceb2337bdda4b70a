package com.calvodex.sdpod.v3api.utils;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

/** Beans made by the program itself. */
public class EntityBeanUtil {

	/** A reference to the record: a bean of the entity holding its id (and its attachments, if it has them). */
	public static EntityBeanObject getTempObject(String entityName, Long id) throws Exception {
		return getTempObject(Entity.getByName(entityName), id);
	}

	public static EntityBeanObject getTempObject(Entity entity, Long id) throws Exception {
		EntityBeanObject bean = entity.newBean();
		bean.setId(id);
		Entity attachments = entity.getChildEntity("attachments");
		if (attachments != null) {
			com.calvodex.sdpod.v3api.APIRequest list = new com.calvodex.sdpod.v3api.APIRequest(null, attachments, null,
					com.calvodex.sdpod.v3api.EntityOperation.GET, new com.calvodex.sdpod.v3api.InputData(new org.json.JSONObject()));
			list.navigationInfo = new com.calvodex.sdpod.v3api.handler.NavigationInfo(entity, id, "attachments");
			bean.put("attachments", attachments.getHandler().handleOperation(list).getResponse().getData().getJSONArray(attachments.getPlural()));
		}
		return bean;
	}

	/** The fields whose value differs between the stored and the new bean, keyed by field name. */
	public static java.util.Map<String, com.calvodex.sdpod.v3api.FieldDiff> getDiff(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		java.util.Map<String, com.calvodex.sdpod.v3api.FieldDiff> diff = new java.util.LinkedHashMap<>();
		java.util.Set<String> fields = new java.util.LinkedHashSet<>(newBean.keySet());
		fields.addAll(oldBean.keySet());
		for (String field : fields) {
			if (!String.valueOf(oldBean.opt(field)).equals(String.valueOf(newBean.opt(field)))) {
				diff.put(field, new com.calvodex.sdpod.v3api.FieldDiff(field, oldBean.opt(field), newBean.opt(field)));
			}
		}
		return diff;
	}
}
