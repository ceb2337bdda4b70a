/*
 * Checks, for support groups in the MSP setup, that account and site are given together and that
 * the site belongs to the account, before the parent's preprocessing runs. accountSiteValidation
 * resolves the site to an id. It checks a given id through checkSiteAccountMapping, or looks one
 * up by name within the account and writes it back into the bean.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.mspdesk.util.AccountUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.account.AccountAPIUtil;
import com.calvodex.servicedesk.v3api.utils.APICodes;

import org.json.JSONObject;

public class MSPSupportGroupEntityValidator extends SupportGroupEntityValidator {
	public MSPSupportGroupEntityValidator(Entity entity) {
		super(entity);
	}
	
	@Override
	public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		APIRequest apiRequest = APIContext.getAPIRequest();
		
		/**
		 * In MSP environment, account and site have to be given together. When both are given, check the mapping between account and site.
		 */
		if (newBean.has("site")) {
			// A site key whose value is not a JSON object, such as JSON null, passes to the parent
			// unchecked when no account object is given.
			JSONObject siteJson = newBean.optJSONObject("site");
			JSONObject accJson = newBean.optJSONObject("account");
			if (newBean.has("account") && accJson != null) {
				// The account id returned by validateAccountInBean is the one the site must belong
				// to.
				Long accountId = AccountAPIUtil.getInstance().validateAccountInBean(oldBean, newBean, apiRequest);
				accountSiteValidation(accountId, newBean);
				
			} else if (siteJson != null) {
				throw new SDPAPIException("apicodes.4012", APICodes.CodeEnum.INVALID_VALUE.getCode(), "account");
			}
		}
		else if (newBean.has("account")) {
			// An account given without any site key is rejected, naming site as the field at
			// fault.
			throw new SDPAPIException("apicodes.4012", APICodes.CodeEnum.INVALID_VALUE.getCode(), "site");
		}

		super.validateAndPreProcess(oldBean, newBean);
	}
	
	public void accountSiteValidation(Long accountID, EntityBeanObject newBean) throws Exception {
		Long siteID = null;
		JSONObject siteJSON = newBean.optJSONObject("site");

		// When a site has both id and name, the id wins.
		if (siteJSON != null && siteJSON.has("id")) {
			siteID = siteJSON.getLong("id");
			if (!checkSiteAccountMapping(siteID, accountID)) {
				throw new SDPAPIException("sdp.api.v3.validation.account.site.invalid", APICodes.CodeEnum.INVALID_VALUE.getCode(), "site");
			}
		} else if (siteJSON != null && siteJSON.has("name")) {
			// A name that matches no site in the account leaves siteID null, which fails the check
			// below.
			siteID = AccountUtil.getInstance().getSiteId(accountID, siteJSON.getString("name"));
			siteJSON.put("id", siteID);
			newBean.put("site", siteJSON);
		}

		if (siteID == null) {
			throw new SDPAPIException("common.calendar.invalidinputvalue", APICodes.CodeEnum.INVALID_VALUE.getCode(), "site");
		}
		
	}

	/**
	 * Returns false when either id is null or when the site's account from AccountUtil differs
	 * from the given account.
	 */
	public boolean checkSiteAccountMapping(Long siteID, Long accountID) throws Exception {
		boolean isValid = false;
		if (siteID != null && accountID != null) {
			Long siteAccountID = AccountUtil.getInstance().getAccountForSite(siteID);
			if (accountID.equals(siteAccountID)) {
				isValid = true;
			}
		}
		return isValid;
	}
	
	public boolean removeAccountFromBean() throws Exception{
		return true;	
	}
}
