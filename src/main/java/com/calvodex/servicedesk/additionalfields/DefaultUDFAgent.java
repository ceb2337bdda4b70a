package com.calvodex.servicedesk.additionalfields;

import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.listener.EntityEvent;

/**
 * Runs around each write of a module's custom field (udf_field) or of its pick-list options: the authorization
 * before it, the follow-up after it. The module's entity may name its own agent ("udf_agent" in the metadata).
 */
public class DefaultUDFAgent {
	protected final String moduleName;

	public DefaultUDFAgent(String moduleName) {
		this.moduleName = moduleName;
	}

	public static DefaultUDFAgent getUDFAgent(String moduleName) throws Exception {
		Entity module = Entity.getByName(moduleName);
		String agent = module == null ? null : module.getMetaValue("udf_agent");
		return agent == null ? new DefaultUDFAgent(moduleName)
				: (DefaultUDFAgent) Class.forName(agent).getConstructor(String.class).newInstance(moduleName);
	}

	/** A field added while the call is flagged "global_add" is stored as a global field. */
	public void fieldsAuthorization(AuthInfo inInfo, EntityBeanObject outOb, APIRequest request) throws Exception {
		if ("true".equals(MDHThreadLocal.getAdditionalInfo("global_add"))) {
			outOb.put("is_global", true);
		}
	}

	public void optionsAuthorization(AuthInfo inInfo, EntityBeanObject outOb, APIRequest request) throws Exception {
		fieldsAuthorization(inInfo, outOb, request);
	}

	/** The module's custom fields changed: its entity reads them again. */
	public void fieldsPostDBOperations(EntityEvent inEvent) {
		Entity module = Entity.getByName(moduleName);
		if (module != null) {
			module.reloadDynamicFields();
		}
	}

	public void optionsPostDBOperations(EntityEvent inEvent, boolean success) {
		fieldsPostDBOperations(inEvent);
	}
}
