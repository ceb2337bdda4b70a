package com.calvodex.servicedesk.imports;

import com.calvodex.sdpod.v3api.EntityOperation;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.Properties;

/**
 * Prepares the records of an import for the v3 API. The agent of a module is the class registered as
 * "<MODULE>_IMPORT_AGENT" in util-classes.properties, else this one, which takes each record as it is.
 */
public class ImportAgent {
	protected final String moduleName;

	public ImportAgent(String moduleName) {
		this.moduleName = moduleName;
	}

	public static ImportAgent getAgent(String moduleName) throws Exception {
		Properties registry = new Properties();
		try (InputStream in = ImportAgent.class.getResourceAsStream("/util-classes.properties")) {
			registry.load(in);
		}
		String agent = registry.getProperty(moduleName.toUpperCase() + "_IMPORT_AGENT", ImportAgent.class.getName());
		return (ImportAgent) Class.forName(agent).getConstructor(String.class).newInstance(moduleName);
	}

	/** The record as the v3 API is to take it; runs while the record's API request is on the thread. */
	public JSONObject preProcessDataBeforeImport(String entityName, JSONObject inputData, EntityOperation inOperation, String reqPath, Long cid,
			Properties defaultMap) throws Exception {
		return new JSONObject(inputData.toString());
	}
}
