package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;
import org.json.JSONObject;

/**
 * Categories (CategoryDefinition). A category mapped to accounts (associated_accounts) serves those accounts only; one
 * without mappings serves all ("all_accounts", derived). An update that does not name all_accounts keeps the scope: the
 * input is given the stored value before the record is changed.
 */
public class CategoryHandler extends DefaultEntityHandler {

	public CategoryHandler(Entity entity) {
		super(entity);
	}

	@Override
	protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
		JSONObject input = apiRequest.inputData.getInputJSON().getJSONObject(entity.getName());
		if (!input.has("all_accounts")) {
			input.put("all_accounts", !dobj.containsTable("CategoryAccountMapping"));
		}
		super.updateDOForEdit(apiRequest, dobj);
	}
}
