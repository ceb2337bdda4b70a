/*
 * When an update changes an account group template's layouts, finds custom fields that were in the
 * old layouts but are missing from the new ones. It then clears their additional attributes
 * through a bulk update of udf_field records. getFieldsFromLayouts flattens every layout's
 * sections into one field list, leaving out four built-in names. getDiffArray keeps the old fields
 * whose id no longer appears. A failed bulk update is logged and raised as an API error.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSPAccountGroupTemplateListener implements EntityListener {
	private static Logger logger = Logger.getLogger(MSPAccountGroupTemplateListener.class.getName());

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
		if (event.request.operation.equals(EntityOperation.UPDATE)) {
			Map<String, FieldDiff> diffValues = event.differingValues;
			if (diffValues.containsKey("layouts")) {
				FieldDiff diff = diffValues.get("layouts");
				JSONArray oldArray = getFieldsFromLayouts((JSONArray) diff.getOldValue());
				JSONArray newArray = getFieldsFromLayouts((JSONArray) diff.getNewValue());
				// Only removals are found: a field that is new in the updated layouts is not in
				// the old list, so it never reaches the update.
				JSONArray deletedArray = getDiffArray(oldArray, newArray);

				List<Long> deletedFieldIds = new ArrayList<>();
				deletedArray.forEach(obj -> {
					deletedFieldIds.add(((JSONObject) obj).getLong("id"));
				});

				if(!deletedFieldIds.isEmpty()) {
					// The removed ids go in as a Long array, with additional_attributes set to the
					// string "{}"; the user id comes from the current thread context.
					APIRequest apirequest = SDPAPIUtil.invokeBulkUpdateAPI("udf_field", deletedFieldIds.toArray(new Long[0]), null,
							new JSONObject().put("additional_attributes", "{}"), MDHThreadLocal.getUserId(), Boolean.TRUE, Boolean.FALSE,
							Boolean.FALSE, Boolean.FALSE, null, Boolean.FALSE, Boolean.FALSE);
					// The listener checks the final status of the returned request, so a failed
					// bulk update surfaces as an exception instead of passing silently.
					if (apirequest.er.getFinalStatus() == MessageType.FAILED) {
						logger.log(Level.SEVERE, "Udf fields update failed with this reponse: {0}", apirequest.result.getResultJSON(EntityOperation.UPDATE));

						throw new SDPAPIException(4004);
					}
				}
				
				
			}
		}
	}

	private JSONArray getFieldsFromLayouts(JSONArray layouts) {
		// These built-in fields are skipped, so they are never treated as removed, even when a
		// layout drops them.
		List<String> defaultFields = Arrays.asList("name", "description", "associated_accounts", "all_accounts");
		JSONArray fields = new JSONArray();

		layouts.forEach(layoutItem -> {
			JSONObject layout = (JSONObject) layoutItem;
			if (layout.has("sections")) {
				JSONArray sections = layout.getJSONArray("sections");
				sections.forEach(sectionItem -> {
					JSONObject section = (JSONObject) sectionItem;
					if (section.has("fields")) {
						JSONArray layoutFields = section.getJSONArray("fields");
						layoutFields.forEach(fieldItem -> {
							JSONObject field = (JSONObject) fieldItem;
							// Every field must carry a name; getString throws on a field without
							// one.
							if (!defaultFields.contains(field.getString("name"))) {
								fields.put(field);
							}
						});
					}
				});
			}
		});
		return fields;
	}

	private JSONArray getDiffArray(JSONArray array1, JSONArray array2) {

		JSONArray diffArray = new JSONArray();
		// Each old entry is checked against the whole new array. For example, old ids 5, 6, 7
		// against new ids 5, 7 give a result holding only the field with id 6.
		for (int index = 0; index < array1.length(); index++) {
			JSONObject bean = array1.getJSONObject(index);
			boolean isInNewArray = isIDInArray(bean.getLong("id"), array2);
			if (!isInNewArray) {
				diffArray.put(bean);
			}
		}
		return diffArray;
	}

	private boolean isIDInArray(Long oldId, JSONArray newArray) {
		for (int newIndex = 0; newIndex < newArray.length(); newIndex++) {
			Long newId = newArray.getJSONObject(newIndex).getLong("id");
			// The ids are compared with equals on Long values, not by reference.
			if (oldId.equals(newId)) {
				return true;
			}
		}
		return false;
	}

}
