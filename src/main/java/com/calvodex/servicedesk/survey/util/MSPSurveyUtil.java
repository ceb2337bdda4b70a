package com.calvodex.servicedesk.survey.util;

import com.adventnet.mspdesk.util.AccountUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/** The MSP edition's survey utility (key SURVEY_UTIL). */
public class MSPSurveyUtil extends CommonSurveyUtil {
	private static MSPSurveyUtil instance;

	private MSPSurveyUtil() throws Exception {
	}

	public static synchronized MSPSurveyUtil getInstance() throws Exception {
		if (instance == null) {
			instance = new MSPSurveyUtil();
		}
		return instance;
	}

	/** The values a survey template of the accounts may be aimed at: the accounts, {id, text}. */
	public JSONArray getMSPCriteriaValues(Long[] accountIds) throws Exception {
		JSONArray values = new JSONArray();
		for (Long accountId : accountIds) {
			values.put(new JSONObject().put("id", accountId).put("text", AccountUtil.getInstance().getAccountName(accountId)));
		}
		return values;
	}
}
