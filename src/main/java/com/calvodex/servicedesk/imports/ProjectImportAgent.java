/*
 * Removes the account field from each imported project unless the current API request carries
 * PROJECT_IMPORT_MSP set to Boolean.TRUE.
 */
package com.calvodex.servicedesk.imports;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.EntityOperation;
import org.json.JSONObject;

import java.util.Properties;

/** Prepares imported projects: the account column is kept only in an MSP edition's import (PROJECT_IMPORT_MSP). */
public class ProjectImportAgent extends ImportAgent {

	public ProjectImportAgent(String moduleName) {
		super(moduleName);
	}

	@Override
	public JSONObject preProcessDataBeforeImport(String entityName, JSONObject inputData, EntityOperation inOperation, String reqPath, Long cid,
			Properties defaultMap) throws Exception {
		JSONObject project = super.preProcessDataBeforeImport(entityName, inputData, inOperation, reqPath, cid, defaultMap);
		// This needs an APIRequest on the thread, as ImportServlet sets one. An absent value or
		// the string "true" both drop the account. Only the copy made by super is changed, never
		// the caller's record.
		if (!Boolean.TRUE.equals(APIContext.getAPIRequest().getTransientValue("PROJECT_IMPORT_MSP"))) {
			project.remove("account");
		}
		return project;
	}
}
