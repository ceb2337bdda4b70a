package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.mspdesk.util.AccountUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Changes (ChangeDetails, with their account in ChangeAccountMapping). A stored change is open to a caller whose
 * accounts hold its account, unless the call is flagged "skipAccountValidationForRequester".
 */
public class ChangeHandler extends DefaultEntityHandler {

	public ChangeHandler(Entity entity) throws Exception {
		super(entity);
	}

	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		if (!super.isAuthorized(info, definedRoles, eob, apiRequest)) {
			return false;
		}
		JSONObject account = info.oldBean == null ? null : info.oldBean.optJSONObject("account");
		return account == null || Boolean.TRUE.equals(apiRequest.getTransientValue("skipAccountValidationForRequester"))
				|| AccountUtil.getInstance().getUserAccounts(apiRequest.userId).contains(account.getLong("id"));
	}

	/** A change is shown among allowed values (e.g. the changes a release may be linked with) by its title. */
	@Override
	protected String[] getFieldsForAllowedValues() {
		return new String[] {"title"};
	}
}
