/*
 * Fills in and checks the site of an MSP asset replenishment so that it belongs to the record's
 * account. validateAndPreProcess finds the account id, either directly or by looking up the
 * account name, and passes it to validateForSite, which replaces a missing, blank or unknown site
 * with the account's default site. validate later reads the site and account ids and rejects the
 * record when the site belongs to a different account, before any parent validation runs.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.mspdesk.util.AccountUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.AssetReplenishmentBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handlerimpl.MSPSiteEntityHandler;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MSPAssetReplenishmentValidator extends AssetReplenishmentValidator {

    private static Logger logger = Logger.getLogger(MSPSiteEntityHandler.class.getName());
	
	public MSPAssetReplenishmentValidator(Entity ent) {
		super(ent);
	}

	@Override
	public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject entityBean) throws Exception {
		AssetReplenishmentBean presentBean = (AssetReplenishmentBean)entityBean;
		
		// Any failure in this block is logged and rethrown, so the parent preprocessing does not
		// run.
		try {
			JSONObject accountObj = (JSONObject) presentBean.get("account");
		
			// An id takes priority over a name; when the account object has neither, the site is
			// left untouched here.
			if(accountObj.has("id")) {
				Long accountId = accountObj.getLong("id");
				presentBean= validateForSite(presentBean,accountId);
			}
			else if(accountObj.has("name")) {
				String acountName = accountObj.getString("name");
				Long accountId = AccountUtil.getInstance().getMSPAccountId(acountName);
				presentBean= validateForSite(presentBean,accountId);
			}
		}
		catch(Exception e) {
			logger.log(Level.INFO,"Exception during validation and preprocess ", e);
			throw e;
		}
		super.validateAndPreProcess(oldBean,entityBean);
	}

	public AssetReplenishmentBean validateForSite(AssetReplenishmentBean presentBean,Long accountId) throws Exception{
		Long defaultSiteForAccount = AccountUtil.getInstance().getDefaultSiteForAccount(accountId);
		// Cases are checked in order: no site gives the default; an empty id or empty name gives
		// the default; a name that does not resolve within this account gives the default; a name
		// that resolves is replaced by its site id. A site given only by a non-empty id is kept as
		// is and is checked later in validate.
		if(presentBean.getSite()==null) {
			presentBean.setSite(defaultSiteForAccount);
		}
		else {
			JSONObject siteInInput = (JSONObject) presentBean.getSite();
			if( (siteInInput.has("id") && siteInInput.get("id").toString().length()==0) || (siteInInput.has("name") && siteInInput.getString("name").length()==0)) {
				presentBean.setSite(defaultSiteForAccount);
			}
			else if ( siteInInput.has("name") && AccountUtil.getInstance().getSiteId(accountId, siteInInput.getString("name"))==null) {
				presentBean.setSite(defaultSiteForAccount);
			}
			else if( siteInInput.has("name") && AccountUtil.getInstance().getSiteId(accountId, siteInInput.getString("name"))!=null) {
				presentBean.setSite(AccountUtil.getInstance().getSiteId(accountId, siteInInput.getString("name")));
			}
		}
		return presentBean;
	}

	@Override
	public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest req) throws Exception {
		AssetReplenishmentBean presentBean = (AssetReplenishmentBean)currentBean;
		JSONObject siteObj = (JSONObject)presentBean.get("site");
		// Expects both site and account to hold an object with a numeric id at this point.
		Long siteIdInput =  siteObj.getLong("id");
		Long accountForSite= AccountUtil.getInstance().getAccountForSite(siteIdInput);
		JSONObject accountObj = (JSONObject)presentBean.get("account");
		Long accountIdInput = accountObj.getLong("id");
		// For example, site 5 mapped to account 2 with input account 3 returns false and skips the
		// parent checks.
		if(!accountForSite.equals(accountIdInput)) {
			logger.log(Level.INFO,"Account and Site are not mapped");
			return false;
		}
		
		return super.validate(diff, currentBean, req);
	}
}
