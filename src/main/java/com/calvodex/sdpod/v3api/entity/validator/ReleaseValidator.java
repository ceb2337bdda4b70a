package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.release.utils.ReleaseUtil;
import com.calvodex.servicedesk.sdpapi.v3.util.MSPProjectAndChangeAPIValidationUtil;

import java.util.Map;

/**
 * The validator of releases: the account (given, kept on UPDATE, or the site's), the site (given, or the account's default) and the
 * template must fit together; the role users must fit their roles (ReleaseUtil).
 */
public class ReleaseValidator extends DefaultEntityValidator {
	private static final MSPProjectAndChangeAPIValidationUtil ACCOUNT_RULES = MSPProjectAndChangeAPIValidationUtil.getInstance();

	public ReleaseValidator(Entity entity) throws Exception {
		super(entity);
	}

	@Override
	public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		boolean isUpdate = oldBean != null;
		Long accountId = ACCOUNT_RULES.validateAndGetEntityAccountID(MSPProjectAndChangeAPIValidationUtil.RELEASE_V3_API, oldBean, newBean, isUpdate);
		ACCOUNT_RULES.validateAccountAndSite(newBean, accountId, isUpdate);
		ACCOUNT_RULES.validateAccountAndTemplate(accountId, newBean.getEntityBeanObject("template"), entity);
	}

	@Override
	public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
		ReleaseUtil.getInstance().validateRoleUsers(diff, currentBean, null);
		return true;
	}
}
