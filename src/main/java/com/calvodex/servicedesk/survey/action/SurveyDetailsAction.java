package com.calvodex.servicedesk.survey.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.mvc.Action;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.survey.util.CommonSurveyUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The survey form (/SurveyDetails.do?responseId=&answers=): the answers are kept on the response unless the survey needs
 * its requester signed in and the caller is not (the "message" tells why); the "fillSurvey" page shows the outcome.
 */
public class SurveyDetailsAction extends Action {

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		DataObject dobj = DataAccessUtil.getInstance().get("Survey_Response_Main",
				new Criteria(Column.getColumn("Survey_Response_Main", "RESPONSEID"), Long.valueOf(request.getParameter("responseId")), QueryConstants.EQUAL));
		Row surveyResponse = dobj.getRow("Survey_Response_Main");
		if (surveyResponse == null) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return null;
		}
		if (!CommonSurveyUtil.getInstance().isInvalidLoginSurvey(surveyResponse.getLong("USERID"), request)) {
			surveyResponse.set("ANSWERS", request.getParameter("answers"));
			dobj.updateRow(surveyResponse);
			DataAccessUtil.getInstance().update(dobj);
			request.setAttribute("saved", surveyResponse.get("RESPONSEID"));
		}
		return mapping.findForward("fillSurvey");
	}
}
