package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldTypes;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;

/** The solution's checks: references given by name only get their id (from the field's allowed values) first. */
public class SolutionValidator extends DefaultEntityValidator {

	public SolutionValidator(Entity entity) {
		super(entity);
	}

	@Override
	public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		for (Field field : entity.getFields()) {
			JSONArray refs = FieldTypes.ENTITIES.equals(field.getType()) ? newBean.optJSONArray(field.getName()) : null;
			for (int i = 0; refs != null && i < refs.length(); i++) {
				JSONObject ref = refs.optJSONObject(i);
				if (ref != null && !ref.has("id")) {
					ref.put("id", field.getReferredEntity().getHandler().checkAllowedValueAndGetID(entity, field,
							APIContext.getAPIRequest().entityId, ref, null));
				}
			}
		}
	}

	/** Fields the checks changed (e.g. owners dropped on an update) are stored as if the caller gave them. */
	@Override
	public void preProcess(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception {
		for (String changed : diff == null ? java.util.Set.<String>of() : diff.keySet()) {
			currentBean.copyFrom(new JSONObject().put(changed, currentBean.get(changed)), true);
		}
	}
}
