package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;

/** Tasks (TaskDetails), with their account, if any, in TaskAccountMapping. */
public class TaskHandler extends DefaultEntityHandler {

	public TaskHandler(Entity entity) {
		super(entity);
	}

	/** A task added without an account gets no mapping row. */
	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		DataObject dobj = super.convertToDO(apiRequest);
		Row mapping = dobj.getRow("TaskAccountMapping");
		if (mapping != null && mapping.get("ACCOUNTID") == null) {
			dobj.deleteRow(mapping);
		}
		return dobj;
	}
}
