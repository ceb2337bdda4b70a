package com.calvodex.servicedesk.template.request_templates;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.HashMap;
import java.util.Iterator;

/** Request templates of the MSP edition: the names of their approval levels. */
public class MSPRequestTemplateAPIHandler {
	private static final MSPRequestTemplateAPIHandler INSTANCE = new MSPRequestTemplateAPIHandler();

	public static MSPRequestTemplateAPIHandler getInstance() {
		return INSTANCE;
	}

	/** The named stages (TempAccToApproveMapping STAGEID, STAGENAME) of the template's set-up, by level number. */
	public HashMap<Integer, String> getApprovalLevelDisplayName(Long templateId, DataObject stagesDO) {
		HashMap<Integer, String> names = new HashMap<>();
		Iterator<Row> stages = stagesDO.getRows("TempAccToApproveMapping");
		while (stages.hasNext()) {
			Row stage = stages.next();
			if (stage.get("STAGEID") != null && stage.get("STAGENAME") != null) {
				names.put(((Number) stage.get("STAGEID")).intValue(), stage.getString("STAGENAME"));
			}
		}
		return names;
	}
}
