/*
 * Handles survey access and links: it reads whether filling a survey requires login, checks a
 * request's logged-in user against the survey's user, and builds the survey page URL.
 * isLoginRequiredForSurvey caches the global setting, and both of the other methods use it. The
 * shared instance comes from ServiceDeskUtil's registry of utility classes.
 */
package com.calvodex.servicedesk.survey.util;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class CommonSurveyUtil extends SurveyUtil{
	
	private static CommonSurveyUtil commonSurveyUtil = null;
	
	protected CommonSurveyUtil() throws Exception{
		
	}
	
	/**
	 * Lazily fetches the instance registered under "SURVEY_UTIL" and keeps it in the static field.
	 * The cast throws ClassCastException if that registered object is not a CommonSurveyUtil.
	 */
	public static CommonSurveyUtil getInstance() throws Exception {
		if(commonSurveyUtil == null) {
			ServiceDeskUtil.getInstance();
			commonSurveyUtil = (CommonSurveyUtil) ServiceDeskUtil.getUtilClassInstance("SURVEY_UTIL", null);
		}
		return commonSurveyUtil;
	}
	
	public boolean isLoginRequiredForSurvey() throws Exception{
		List tableName = new ArrayList(1);
        tableName.add("GlobalConfig");
        // The cache entry is tied to the GlobalConfig table. On a miss, Survey/RequiresLogin is
        // read from global config and stored, so later calls skip the config lookup.
        Boolean isLoginRequiredForSurvey = (Boolean) CacheManager.getCacheRepository().getFromCache("LOGINSURVEYMODE", tableName, false);
        if(isLoginRequiredForSurvey == null){
        	isLoginRequiredForSurvey = ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("Survey", "RequiresLogin");
        	CacheManager.getCacheRepository().addToCache("LOGINSURVEYMODE", isLoginRequiredForSurvey, tableName);
        }
        return isLoginRequiredForSurvey;
	}
	
	/**
	 * Returns false whenever login is not required. Otherwise it returns true, with a localized
	 * "message" request attribute, when nobody is logged in or the logged-in id differs from
	 * userID. A null userID with a logged-in user counts as a mismatch.
	 */
	public boolean isInvalidLoginSurvey(Long userID,HttpServletRequest request) throws Exception {
		boolean isLoginInvalid = false;
		if(isLoginRequiredForSurvey()) {
			Long loggedUserId = ServiceDeskUtil.getInstance().getUserId();
			if(loggedUserId==null) {
				request.setAttribute("message",bnd.getString("sdp.admin.survey.fillsurvey.login"));
				isLoginInvalid = true;
			}else if(!loggedUserId.equals(userID)) {
				request.setAttribute("message",bnd.getString("sdp.admin.survey.fillsurvey.invalidurl"));
				isLoginInvalid = true;
			}
		}
		return isLoginInvalid;
	}
	
	public String getSurveyWebUrl(Long woID,Long requesterID) throws Exception{
		String surveyUrl;
		Long accountID = null;
		// The work order's account takes priority, and the requester's account is used only when
		// woID is null.
		if(woID != null){
			accountID = MSPDeskUtil.getInstance().getWOAccountId(woID);
		}
		else if(requesterID != null){
			accountID = AccountUtil.getInstance().getRequesterAccount(requesterID);
		}
		boolean isSurveyLogin = isLoginRequiredForSurvey();
		if(accountID != null){
			surveyUrl = AccountUtil.getInstance().getAccountBasedUrlForAccountID(accountID, isSurveyLogin);
		}
		else{
			surveyUrl = sdUtil.getScheme()+ "://" + sdUtil.getSDWebUrl();
		}
		return isSurveyLogin ? surveyUrl+"/SurveyDetails.do" : surveyUrl+"/sd/SurveyDetails.sd";
	}

}
