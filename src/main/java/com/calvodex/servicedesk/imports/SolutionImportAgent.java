package com.calvodex.servicedesk.imports;

import org.json.JSONArray;
import org.json.JSONObject;

/** Prepares imported solutions. */
public class SolutionImportAgent extends ImportAgent {

	public SolutionImportAgent(String moduleName) {
		super(moduleName);
	}

	/** A comma-separated default as a multi-select value: [{"name": v}, ...] (asReferences), else [v, ...]. */
	protected JSONArray constructJsonArrayForMultiselectValues(String value, boolean asReferences) {
		JSONArray values = new JSONArray();
		for (String item : value == null ? new String[0] : value.split(",")) {
			if (!item.isBlank()) {
				values.put(asReferences ? new JSONObject().put("name", item.trim()) : item.trim());
			}
		}
		return values;
	}
}
