/*
 * Applies the inherited solution preprocessing first, then sets the account associations from
 * defaultMap. Missing associated_accounts come from the defaults first, then missing
 * associated_account_groups. A record holding both keeps only the accounts, and a record with
 * neither becomes global.
 */
package com.calvodex.servicedesk.imports;

import com.calvodex.sdpod.v3api.EntityOperation;

import java.util.Properties;

import org.json.JSONObject;

public class MSPSolutionImportAgent extends SolutionImportAgent {

	public MSPSolutionImportAgent(String moduleName) {
		super(moduleName);
	}
	
	@Override
	public JSONObject preProcessDataBeforeImport( String entityName, JSONObject inputData, EntityOperation inOperation, String reqPath, Long cid, Properties defaultMap) throws Exception {
		inputData = super.preProcessDataBeforeImport(entityName, inputData, inOperation, reqPath, cid, defaultMap);
		
		// For example, a record without associated_accounts, where defaultMap has them, gets them
		// and returns at once.
		if (!inputData.has("associated_accounts") && defaultMap.containsKey("associated_accounts")) {
			setFieldDataInInputData(defaultMap, inputData, "associated_accounts");
			return inputData;
		}
		else if (!inputData.has("associated_account_groups") && defaultMap.containsKey("associated_account_groups")) {
			setFieldDataInInputData(defaultMap, inputData, "associated_account_groups");
			return inputData;
		}
		else if (inputData.has("associated_accounts") && inputData.has("associated_account_groups")) {
			inputData.remove("associated_account_groups");
		}
		else if(!inputData.has("associated_accounts") && !inputData.has("associated_account_groups")){
			inputData.put("is_global", true);
		}
		return inputData;
	}
	/**
	 * Turns the default's property string into a multiselect JSON array using the inherited
	 * builder.
	 */
	private void setFieldDataInInputData (Properties defaultMap, JSONObject inputData, String field) throws Exception {
		inputData.put(field, constructJsonArrayForMultiselectValues(defaultMap.getProperty(field), true));
	}
}
