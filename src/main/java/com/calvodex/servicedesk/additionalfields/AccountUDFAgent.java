/*
 * When MDH is not set up, puts a "global_add" flag of "true" into MDHThreadLocal before the
 * inherited field and option authorization runs. The matching post-DB hooks remove that flag, so
 * an authorization call and its post-DB call are expected on the same thread.
 */
package com.calvodex.servicedesk.additionalfields;

import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.listener.EntityEvent;

public class AccountUDFAgent extends DefaultUDFAgent{
	
	public AccountUDFAgent(String moduleName) {
		super(moduleName);
		
	}
	
	@Override
	public void fieldsAuthorization(AuthInfo inInfo, EntityBeanObject outOb, APIRequest request) throws Exception
	{
		if(!MDHSettings.getInstance().isMDHSetup()) //No I18N
		{
			MDHThreadLocal.setAdditionalInfo("global_add", "true"); //No I18N
		}
		super.fieldsAuthorization(inInfo, outOb, request);
	}
	@Override
	public void optionsAuthorization(AuthInfo inInfo, EntityBeanObject outOb, APIRequest request) throws Exception
	{
		if(!MDHSettings.getInstance().isMDHSetup()) //No I18N
		{
			MDHThreadLocal.setAdditionalInfo("global_add","true"); //No I18N
		}
		super.optionsAuthorization(inInfo, outOb, request);
	}
	@Override
	public void fieldsPostDBOperations(EntityEvent inEvent)
	{
		// Removal runs whether or not the flag was set, and before the parent's post-DB work, so
		// that work never sees the flag.
		MDHThreadLocal.removeAdditionalInfo("global_add"); //No i18N
		super.fieldsPostDBOperations(inEvent);
	}
	@Override
	public void optionsPostDBOperations(EntityEvent inEvent, boolean success)
	{
		MDHThreadLocal.removeAdditionalInfo("global_add"); //No i18N
		super.optionsPostDBOperations(inEvent, success);
	}
}
