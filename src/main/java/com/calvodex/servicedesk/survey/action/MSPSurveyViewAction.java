/*
 * Extends SurveyViewAction so that surveys, templates and survey reports are scoped to accounts.
 * Account selections arrive in account_data[0].accountsList as ids joined by "#----#". After the
 * inherited add returns the new id, one mapping row per account goes into SurveyAccMapping or
 * SurveyTempAccMapping. loadTemplate adds the mappings back, plus user groups or criteria values
 * for the chosen accounts, and updateHistoryAndStartSurvey replaces a survey's mappings before
 * delegating. Report queries get the techIDs array flattened to a comma string, and then an
 * account filter on the work order or requester.
 */
package com.calvodex.servicedesk.survey.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.survey.util.MSPSurveyUtil;
import com.calvodex.servicedesk.utils.MSPUserGroupUtil;
import com.calvodex.servicedesk.utils.UserGroupBean;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSPSurveyViewAction extends SurveyViewAction
{
	private static Logger logger = Logger.getLogger(MSPSurveyViewAction.class.getName());

	public MSPSurveyViewAction() throws Exception
            
    {}



	public Long addSurvey(JSONObject surveyObj) throws Exception
	{
		logger.log(Level.FINE, "adding survey");
		// The inherited add must run first because its generated survey id is written into every
		// mapping row. If account_data is missing, the getJSONObject call below throws after the
		// survey already exists.
		Long surveyID = super.addSurvey(surveyObj);
		JSONArray accJSON = surveyObj.optJSONArray("account_data");
		String accString = accJSON.getJSONObject(0).optString("accountsList");
		if(accString!=null && !"".equals(accString))
		{
			DataObject surveyAccDO = ResourcesUtil.getInstance().constructDataObject();
			// For "3#----#7" this builds rows (survey, 3) and (survey, 7). A part that is not
			// numeric throws NumberFormatException before any row is added.
			String[] accArray = accString.split("#----#");
			for(int i=0; i<accArray.length; i++)
			{
				Row surveyAccMappingRow = new Row("SurveyAccMapping");
				Long accountId = Long.parseLong(accArray[i]);
				surveyAccMappingRow.set("SURVEYID",surveyID);
				surveyAccMappingRow.set("ACCOUNTID",accountId);
				surveyAccDO.addRow(surveyAccMappingRow);
			}
			ResourcesUtil.getInstance().add(surveyAccDO);
		}
		return surveyID;
	}

	public Long addTemplate(JSONObject templateObj) throws Exception
	{
		logger.log(Level.FINE, "adding template");
		// This follows the same pattern as addSurvey, keyed by TEMPLATEID in SurveyTempAccMapping.
		Long templateID = super.addTemplate(templateObj);
		JSONArray accJSON = templateObj.optJSONArray("account_data");
		String accString = accJSON.getJSONObject(0).optString("accountsList");
		if(accString!=null && !"".equals(accString))
		{
			DataObject templateAccDO = ResourcesUtil.getInstance().constructDataObject();
			String[] accArray = accString.split("#----#");
			for(int i=0; i<accArray.length; i++)
			{
				Row templateAccMappingRow = new Row("SurveyTempAccMapping");
				Long accountId = Long.parseLong(accArray[i]);
				templateAccMappingRow.set("TEMPLATEID",templateID);
				templateAccMappingRow.set("ACCOUNTID",accountId);
				templateAccDO.addRow(templateAccMappingRow);
			}
			ResourcesUtil.getInstance().add(templateAccDO);
		}
		return templateID;
	}

	public JSONObject loadTemplate(Long tempID) throws Exception
	{
		JSONObject templateJSON = super.loadTemplate(tempID);
		try
		{
			// The first element of the returned mapping array is expected to carry isGlobal and,
			// for non-global templates, selectedAccountIds in the same "#----#" form.
			JSONArray accountsArray = AccountUtil.getInstance().getAccMappingList("Survey",String.valueOf(tempID), true, "SurveyTempAccMapping", "TEMPLATEID", "ACCOUNTID");
			templateJSON.put("accountData", accountsArray);

			if(accountsArray != null)
			{
				// An empty array makes get(0) throw. The catch below then returns the template
				// with accountData set but without the extra lists.
				JSONObject accJSONObj = (JSONObject)accountsArray.get(0);
				if(!accJSONObj.getBoolean("isGlobal"))
				{
					String[] accArr = accJSONObj.get("selectedAccountIds").toString().split("#----#");
					int accLength = accArr.length;
					Long[] accArray  = new Long[accLength];
					for(int i =0; i < accLength; i++)
					{
						accArray[i] = Long.parseLong(accArr[i]);
					}

					// When group_id is "4", the template gets the user groups of the selected
					// accounts. Otherwise it gets the MSP criteria values for those accounts.
					if("4".equals(templateJSON.optString("group_id")))
					{
						//get all the usergroups for all the accounts
						JSONArray userGroupArray = new JSONArray();
						Map ugMap = MSPUserGroupUtil.getInstance().getUsergroupsForAccounts(accArray);
						Set keySet = ugMap.keySet();
						Iterator iterator = keySet.iterator();
						while(iterator.hasNext())
						{
							String ugId = (String)iterator.next();
							UserGroupBean ugbean = (UserGroupBean)ugMap.get(ugId);
							String ugName = ugbean.getUserGroupName();
							// Each label reads "<group name>, <account name>" so that groups with
							// the same name in different accounts can be told apart.
							ugName = ugName +", "+ ugbean.getAccountName();
							JSONObject tempJson = new JSONObject();
							tempJson.put("id", Long.valueOf(ugId));
							tempJson.put("text", ugName);
							userGroupArray.put(tempJson);
						}
						accJSONObj.put("mspUserGroups", userGroupArray);
					}
					else
					{
						JSONArray critArray = MSPSurveyUtil.getInstance().getMSPCriteriaValues(accArray);
						accJSONObj.put("mspCriteriaValues", critArray);
					}
				}
			}

		}
		catch(Exception e)
		{
			// Failures while enriching are only logged at FINE, and the inherited template JSON is
			// still returned.
			logger.log(Level.FINE,"Exception in filling account details in Survey Template JSON {0}",e.getMessage());
		}
		return templateJSON;
	}

	void updateHistoryAndStartSurvey(Long sID, JSONObject surveyObj, Long status_id, String updateString) throws Exception
	{
		if(sID != null)
		{
			// The old mappings are deleted in their own transaction, committed before the new rows
			// are added outside it. A failure rolls back and throws a bare Exception, so the
			// inherited update does not run.
			Criteria surveyAccCrit = new Criteria(Column.getColumn("SurveyAccMapping","SURVEYID"),sID, QueryConstants.EQUAL);
			try{
				ResourcesUtil.getInstance().getUserTransaction().begin();
				ResourcesUtil.getInstance().delete(surveyAccCrit);
				ResourcesUtil.getInstance().getUserTransaction().commit();
			}
			catch(Exception e)
			{
				ResourcesUtil.getInstance().getUserTransaction().rollback();
				throw new Exception();
			}

			JSONArray accJSON = surveyObj.optJSONArray("account_data");
			String accString = accJSON.getJSONObject(0).optString("accountsList");
			if(accString!=null && !"".equals(accString))
			{
				DataObject surveyAccDO = ResourcesUtil.getInstance().constructDataObject();
				String[] accArray = accString.split("#----#");
				for(int i=0; i<accArray.length; i++)
				{
					Row surveyAccMappingRow = new Row("SurveyAccMapping");
					Long accountId = Long.parseLong(accArray[i]);
					surveyAccMappingRow.set("SURVEYID",sID);
					surveyAccMappingRow.set("ACCOUNTID",accountId);
					surveyAccDO.addRow(surveyAccMappingRow);
				}
				ResourcesUtil.getInstance().add(surveyAccDO);
			}
		}
		// This also runs for a null sID, and in that case no mappings are touched.
		super.updateHistoryAndStartSurvey(sID, surveyObj, status_id, updateString);
	}

	public SelectQuery getSelectQueryForReportChart(JSONObject reportObj) throws Exception
	{
		String technicianString = "";
        // ["5","9"] becomes "5,9", and an absent array becomes "". The string replaces the array
        // in reportObj before the inherited query builder reads it.
        JSONArray technicianArr = reportObj.optJSONArray("techIDs");        
        if(technicianArr != null)
        {
            for(int i=0;i<technicianArr.length();i++)
            {
            	if("".equals(technicianString)){
                    technicianString = technicianArr.optString(i);
                }else{
                    technicianString += ","+technicianArr.optString(i);
                }
            }
        }
        reportObj.put("techIDs", technicianString);        
		// The inherited query is built first, and the account filter is appended to it afterwards.
		SelectQuery sq = super.getSelectQueryForReportChart(reportObj);
		return appendMSPReportCriteria(sq, reportObj);
	}

	public SelectQuery getSelectQueryForResponseView(JSONObject reportObj) throws Exception
	{
		String technicianString = "";
        JSONArray technicianArr = reportObj.optJSONArray("techIDs");        
        if(technicianArr != null)
        {
            for(int i=0;i<technicianArr.length();i++)
            {
            	if("".equals(technicianString)){
                    technicianString = technicianArr.optString(i);
                }else{
                    technicianString += ","+technicianArr.optString(i);
                }
            }
        }
        reportObj.put("techIDs", technicianString);        
		// This flattens techIDs the same way as getSelectQueryForReportChart.
		SelectQuery sq = super.getSelectQueryForResponseView(reportObj);
		return appendMSPReportCriteria(sq, reportObj);
	}

	private SelectQuery appendMSPReportCriteria(SelectQuery sq, JSONObject reportObj) throws Exception
	{
		// A global report filters by the thread's account, and account 0 adds no filter. Otherwise
		// the ids come from account_data, and an empty accountsList adds no filter.
		Boolean globalReport = reportObj.optBoolean("globalReport",false);
        Long[] finalAccArr = null;
        if(globalReport)
        {
            // for survey creation in global accounts. Report should filter only surveys related to that account
            Long accID = MSPThreadLocal.getAccountId();
            if(accID != 0)
            {
                finalAccArr = new Long[1];
                finalAccArr[0] = accID;
            }
        }
        else
        {
            JSONArray accJSON = reportObj.optJSONArray("account_data");
            String accString = accJSON.getJSONObject(0).optString("accountsList");
            if(accString!=null && !"".equals(accString))
            {
                String[] accArray = accString.split("#----#");
                int accLength = accArray.length;
                finalAccArr  = new Long[accLength];
                for(int i =0; i < accLength; i++)
                {
                    finalAccArr[i] = Long.parseLong(accArray[i]);
                }
            }
        }
		
		if(finalAccArr != null) 
		 {
			// Left joins keep responses that have no request or no requester account, so the
			// criteria below decide which ones survive.
			sq.addJoin(new Join("SurveyResponseRequestMapping","WorkOrderAccountMapping",new String[] {"WORKORDERID"},new String[] {"WORKORDERID"},Join.LEFT_JOIN));
			sq.addJoin(new Join("Survey_Response_Main","RequesterAccountMapping",new String[] {"USERID"},new String[] {"USERID"},Join.LEFT_JOIN));
			Column surveyRequestMappingIdCol = Column.getColumn("SurveyResponseRequestMapping","RESPONSEID");
            // A response with no request mapping (RESPONSEID null) is matched by its requester's
            // account. A response that has a request is matched by the work order's account. With
            // accounts [3], a standalone response from a requester of account 3 passes, and so
            // does one tied to a request of account 3.
            Criteria genCrit = new Criteria(surveyRequestMappingIdCol , null, QueryConstants.EQUAL);
            genCrit = genCrit.and(new Criteria(Column.getColumn("RequesterAccountMapping","ACCOUNTID"),finalAccArr, QueryConstants.IN));

            Criteria woCri = new Criteria(surveyRequestMappingIdCol , null, QueryConstants.NOT_EQUAL);
            woCri = woCri.and(new Criteria(Column.getColumn("WorkOrderAccountMapping","ACCOUNTID"),finalAccArr, QueryConstants.IN));

            // The account filter is combined with whatever criteria the inherited query already
            // had.
            sq.setCriteria(APIFrameworkUtil.mergeCriteria(sq.getCriteria(), woCri.or(genCrit)));

		 }
		return sq;
	}
	
	@Override
	protected SelectQueryImpl createSelectQuery() throws Exception {
		SelectQueryImpl sqi = super.createSelectQuery();
		
		// Left joins from WorkOrder through WorkOrderAccountMapping to AccountDefinition
		// (ACCOUNTID to ORG_ID) add account data without dropping work orders that have no
		// account.
		sqi.addJoin(new Join("WorkOrder","WorkOrderAccountMapping", new String[] {"WORKORDERID"}, new String[] {"WORKORDERID"}, Join.LEFT_JOIN));
		sqi.addJoin(new Join("WorkOrderAccountMapping","AccountDefinition", new String[] {"ACCOUNTID"}, new String[] {"ORG_ID"}, Join.LEFT_JOIN));
		return sqi;
	}
}
