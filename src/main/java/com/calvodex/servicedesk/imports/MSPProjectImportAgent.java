/*
 * For a project record, resolves the account name to its MSP account id and stores it in
 * AccountThreadLocal. It then runs the inherited import preprocessing while the PROJECT_IMPORT_MSP
 * transient value is set on the current API request.
 */
package com.calvodex.servicedesk.imports;

import com.adventnet.mspdesk.util.AccountUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.utils.AccountThreadLocal;

import java.util.Properties;

import org.json.JSONObject;

public class MSPProjectImportAgent extends ProjectImportAgent {
	public MSPProjectImportAgent(String moduleName) {
		super(moduleName);
		
	}
	@Override
	public JSONObject preProcessDataBeforeImport( String entityName, JSONObject inputData, EntityOperation inOperation, String reqPath, Long cid, Properties defaultMap) throws Exception {
	    if (entityName.equals("project")) {
	        // The name is lowercased before lookup, so matching ignores case. A record without
	        // account.name makes org.json throw.
	        String accountName = inputData.getJSONObject("account").getString("name");
	        Long accountID = AccountUtil.getInstance().getMSPAccountIdLowerCase(accountName.toLowerCase());
	        // The account id is not cleared here and stays on the thread after return.
	        AccountThreadLocal.setAccountId(accountID);
	    }
		APIContext.getAPIRequest().setTransientValue("PROJECT_IMPORT_MSP", true);
		JSONObject returnJSON = super.preProcessDataBeforeImport(entityName, inputData, inOperation, reqPath, cid, defaultMap);
	    // The marker is reset only on a normal return, because an exception from the parent skips
	    // this line.
	    APIContext.getAPIRequest().setTransientValue("PROJECT_IMPORT_MSP", null);
	    return returnJSON;
	}
}
