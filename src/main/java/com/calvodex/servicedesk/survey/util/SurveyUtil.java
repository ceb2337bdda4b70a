package com.calvodex.servicedesk.survey.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.Iterator;
import java.util.Locale;

/**
 * Surveys sent on requests: when a request is closed, each started survey (SurveyDefinition STATUSID 1) whose rule the
 * request meets, and whose accounts (SurveyAccMapping; none: all) hold the request's, gets a response row
 * (Survey_Response_Main, linked to the request) holding the link to fill it in.
 */
public class SurveyUtil {
	public static final long STARTED = 1L;
	protected SDResourceBundle bnd;
	protected ServiceDeskUtil sdUtil;

	protected SurveyUtil() throws Exception {
		bnd = new SDResourceBundle(Locale.getDefault());
		sdUtil = ServiceDeskUtil.getInstance();
	}

	/** The address of the survey form for the request (or requester). */
	public String getSurveyWebUrl(Long woID, Long requesterID) throws Exception {
		return sdUtil.getScheme() + "://" + sdUtil.getSDWebUrl() + "/SurveyDetails.do";
	}

	/** Sends the started surveys whose rule the request meets; the ids of the responses made. */
	public java.util.List<Long> sendSurvey(Long woID, Long requesterID) throws Exception {
		java.util.List<Long> sent = new java.util.ArrayList<>();
		for (Iterator<Row> surveys = DataAccessUtil.getInstance().get("SurveyDefinition", new Criteria(Column.getColumn("SurveyDefinition", "STATUSID"), STARTED,
				QueryConstants.EQUAL)).getRows("SurveyDefinition"); surveys.hasNext();) {
			Long surveyId = surveys.next().getLong("SURVEYID");
			java.util.Vector accounts = DBUtilities.getInstance().getResultVector("SurveyAccMapping",
					new Criteria(Column.getColumn("SurveyAccMapping", "SURVEYID"), surveyId, QueryConstants.EQUAL), "ACCOUNTID");
			if (!CommonRuleUtil.getInstance().isRequestOfRule(surveyId, woID) || !accounts.isEmpty() && !accounts.contains(MSPDeskUtil.getInstance().getWOAccountId(woID))) {
				continue;
			}
			DataObject dobj = new DataObject();
			Row response = new Row("Survey_Response_Main");
			response.set("SURVEYID", surveyId);
			response.set("USERID", requesterID);
			dobj.addRow(response);
			DataAccessUtil.getInstance().add(dobj);
			response.set("SURVEYLINK", getSurveyWebUrl(woID, requesterID) + "?responseId=" + response.get("RESPONSEID"));
			dobj.updateRow(response);
			Row link = new Row("SurveyResponseRequestMapping");
			link.set("RESPONSEID", response.get("RESPONSEID"));
			link.set("WORKORDERID", woID);
			dobj.addRow(link);
			DataAccessUtil.getInstance().update(dobj);
			sent.add(response.getLong("RESPONSEID"));
		}
		return sent;
	}
}
