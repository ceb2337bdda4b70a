package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.release.utils.ReleaseUtil;
import org.json.JSONArray;

import java.util.Map;

/** The validator of release templates: the role users must fit their roles and the template's site or accounts (ReleaseUtil). */
public class ReleaseTemplateValidator extends DefaultEntityValidator {

	public ReleaseTemplateValidator(Entity entity) throws Exception {
		super(entity);
	}

	@Override
	public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
		// An ADD without accounts makes a template for all accounts: its role users have no account to fit.
		if (!currentBean.has("associated_accounts")) {
			currentBean.put("associated_accounts", new JSONArray());
		}
		ReleaseUtil.getInstance().validateRoleUsers(diff, currentBean, currentBean);
		return true;
	}
}
