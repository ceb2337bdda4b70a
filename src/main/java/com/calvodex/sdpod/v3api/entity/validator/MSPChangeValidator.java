package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.change.db.CMQueryUtil;
import com.calvodex.servicedesk.project.util.MSPProjectUtil;
import com.calvodex.servicedesk.sdpapi.v3.util.MSPProjectAndChangeAPIValidationUtil;
import com.calvodex.servicedesk.v3api.utils.APICodes;

import java.util.Map;

import org.json.JSONObject;

public class MSPChangeValidator extends ChangeValidator {

	public static final String EMAIL_ID = "email_id";
	private static MSPProjectAndChangeAPIValidationUtil mspProjChgValidUtil = MSPProjectAndChangeAPIValidationUtil.getInstance();

	public MSPChangeValidator( Entity ent ) throws Exception {
		super( ent );
	}

	/**
	 * Role-mapping calls carry no account or site of their own, so only the base checks apply to
	 * them.
	 */
	@Override
	public boolean validate( Map<String,FieldDiff> diff ,EntityBeanObject currentBean, APIRequest apiRequest ) throws Exception {
		String entityName = apiRequest.entity.getName();
		if( !entityName.equals("change_to_change_role") )//NO I18N
		{
			boolean isUpdateCall = apiRequest.operation.equals(EntityOperation.UPDATE);
			Long accountID = currentBean.getJSONObject("account").getLong("id");//NO I18N
			Long siteID = currentBean.getJSONObject("site").getLong("id");//NO I18N
			// The manager is rechecked when given by the user, or when the site changed, since a
			// new site can invalidate an existing manager.
			validateUserAndSiteAssociation("change_manager", true, currentBean, accountID, siteID,//NO I18N
					currentBean.isUserGivenField("change_manager") || (diff != null && diff.containsKey("site")), null);//NO I18N
			// Assets and category vs account validation
			if( !isUpdateCall || diff.containsKey("assets") ) {//NO I18N
				mspProjChgValidUtil.validateAssetsVsAccount(currentBean.optJSONArray("assets"), accountID);//NO I18N
			}
			if( !isUpdateCall || diff.containsKey("category") ) {//NO I18N
				mspProjChgValidUtil.validateCategoryAndAccount(currentBean.getEntityBeanObject("category"), accountID);//NO I18N
			}
		}
		return super.validate(diff, currentBean, apiRequest);
	}

	@Override
	public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		APIRequest apiRequest = APIContext.getAPIRequest();
		String entityName = apiRequest.entity.getName();
		// Role mappings take the account from the parent change. Only a user-given role is
		// checked, and the method returns before the account and site handling below.
		if( entityName.equals("change_to_change_role") )//NO I18N 
		{
			if( newBean.isUserGivenField("role") ) //NO I18N
			{
				Long changeID = APIFrameworkUtil.getEntityIDMap(apiRequest).get("change");
				Long accountID = AccountUtil.getInstance().getAccountForChange(changeID);
				validateRoleAndUserAssociation(newBean, accountID, null);
			}
			super.validateAndPreProcess(oldBean,newBean);
			return;
		}
		boolean isUpdateCall = apiRequest.operation.equals(EntityOperation.UPDATE);
		boolean isAccountNotGivenOrNull = mspProjChgValidUtil.isValueNotUserGivenOrNull("account",newBean);//NO I18N
		boolean isAccountNotUserGivenInAdd = !isUpdateCall && isAccountNotGivenOrNull;
		boolean isSiteNotUserGivenOrNull = mspProjChgValidUtil.isValueNotUserGivenOrNull("site",newBean);//NO I18N
		// Perform account and site association validation for given vs default value
		// Check if account value is user given or from old bean. Perform account and site value validation on given value
		Long accountID= mspProjChgValidUtil.validateAndGetEntityAccountID(MSPProjectAndChangeAPIValidationUtil.CHANGE_V3_API, oldBean, newBean, isUpdateCall);
		// Perform Template validation
		mspProjChgValidUtil.validateAccountAndTemplate(accountID,newBean.getEntityBeanObject("template"),entity);
		 // Check if site value is user given and do account and site validation. If site value is null, set default site from account
		Long siteID = null;
		// When the account is not given on add, the site is read straight from the bean, which
		// must already hold site.id.
		if (!isAccountNotUserGivenInAdd ) 
		{
			siteID = validateChangeAccountAndSite(accountID, newBean, isUpdateCall);
		}
		else {
			siteID=newBean.getJSONObject("site").getLong("id");
		}
		// Requester validation - association vs account and site
		boolean skipRequesterValidation = isAccountNotUserGivenInAdd && isSiteNotUserGivenOrNull; 
		if( !skipRequesterValidation ) 
		{
			validateUserAndSiteAssociation("change_requester", false, newBean, accountID,//NO I18N
					siteID, newBean.isUserGivenField("change_requester"), null );
		}
		super.validateAndPreProcess(oldBean,newBean);
	}

	/**
	 * Returns the site id to use: a validated user-given site, the existing site on update, or the
	 * account's default site on add.
	 */
	protected Long validateChangeAccountAndSite(Long accountID, EntityBeanObject newBean, boolean isUpdateCall) 
			throws Exception {
		Long siteID = null;
		 if( newBean.isUserGivenField("site") )//NO I18N	
		{
			siteID = mspProjChgValidUtil.validateAccountAndSite(newBean, accountID, isUpdateCall);
		}
	
		// On update without a given site, keep the existing site value.
		// On add, set the account's default site.
		else if (isUpdateCall) {
			siteID = newBean.getJSONObject("site").getLong("id");
		} else {
			siteID = mspProjChgValidUtil.setDefaultSiteForEntity(newBean, accountID);
		}
		
		return siteID;
	}

	/**
	 * Does nothing unless the field is user-given and non-null.
	 */
	protected void validateUserAndSiteAssociation(String fieldName, boolean isTechnicianOnlyField,//NO I18N
			EntityBeanObject newBean, Long accountID, Long siteID, boolean userGivenField, String displayName) throws Exception {
		// If display name is null, use fieldname instead
		if( displayName == null ) {
			displayName = fieldName;
		}
		if( userGivenField ) {
			JSONObject userJSON = newBean.optJSONObject(fieldName);
			Long userID = null;
			if( userJSON != null && !JSONObject.NULL.equals(userJSON) ) {
				if( userJSON.has("id") )//NO I18N
				{
					userID = userJSON.getLong("id");// NO I18N
					// With an id, the user must be a technician of the site. For
					// non-technician-only fields, a requester valid for the account is accepted as
					// well. A null siteID fails the technician test.
					if( (siteID == null || !MSPDeskUtil.getInstance().getTechniciansForSite(siteID).containsKey(userID))
							&& (isTechnicianOnlyField || !MSPProjectUtil.getInstance().validateRequesterAndAccount(userID, accountID, true)) ) {
						throw new SDPAPIException("common.calendar.invalidinputvalue", APICodes.CodeEnum.INVALID_VALUE.getCode(), displayName);
					}
				}
				// If rest of the details are given, fetch or create userID from the same
				else if( !isTechnicianOnlyField && (userJSON.has("name") || userJSON.has(EMAIL_ID)) ) {
					String userName = userJSON.has("name") ? userJSON.optString("name") : null;
					String userMail = userJSON.has(EMAIL_ID) ? userJSON.optString(EMAIL_ID) : null;
					userID = MSPDeskUtil.getInstance().getUserIdForUserNameSite(null, userName, null , accountID , userMail);//NO I18N
					userJSON.put("id", userID);
					newBean.put(fieldName,userJSON);
				}
				// Also covers technician-only fields given without an id, since no lookup is done
				// for them.
				if( userID == null ) {
					throw new SDPAPIException("common.calendar.invalidinputvalue", APICodes.CodeEnum.INVALID_VALUE.getCode(), displayName);
				}
			}
		}
	}
	
	/**
	 * The role's name becomes the display name in the error message. A role given by id is mapped
	 * to its display name.
	 */
	protected void validateRoleAndUserAssociation(EntityBeanObject roleBean, Long accountID, Long siteID)
			throws Exception {
		if (!roleBean.isNull("label_id")) {//NO I18N
			// label_id is not null - user is associated with the role already in the call
			// No need for validation
			return;
		}
		// Check for user association
		String roleName = null;
		JSONObject roleDefn = roleBean.getJSONObject("role");//NO I18N
		if( roleDefn.has("name") )//NO I18N
		{
			roleName = roleDefn.getString("name");//NO I18N
		}
		else if( roleDefn.has("id") )
		{
			roleName = CMQueryUtil.getInstance().getRoleIdVsDisplayName().get(roleDefn.optLong("id"));
		}
		validateUserAndSiteAssociation("user", false, roleBean, accountID, siteID, true, roleName);//NO I18N
	}
}
