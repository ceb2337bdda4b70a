/*
 * Gives template handling the entity name account_group, the only behaviour this subclass
 * overrides from TemplateHandler.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;

public class AccountGroupTemplateHandler extends TemplateHandler {

	public AccountGroupTemplateHandler(Entity ent) {
		super(ent);
		
	}
	public String getEntityNameForTemplate() throws SDPAPIException {
		return "account_group";
	}

}
