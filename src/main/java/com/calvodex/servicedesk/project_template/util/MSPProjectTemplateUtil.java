/*
 * Works out which accounts each template is limited to and applies that to lists, queries and
 * permission checks. getAccountsForTemplate reads a module's mapping table, or the cache, and
 * returns the template's account IDs. The account JSON, the view check and the member criteria all
 * build on that list. Project templates use one set of tables. CHANGE uses its own tables, and
 * RELEASE and PROBLEM share a third set. The scope criteria and the view check do nothing when
 * MSPDeskUtil reports that V3 API account scoping is off: they return null and true.
 */
package com.calvodex.servicedesk.project_template.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSPProjectTemplateUtil extends ProjectTemplateUtil
{
	private static Logger logger = Logger.getLogger(MSPProjectTemplateUtil.class.getName());
	/**
	 * Created on the first getInstance call and reused for every later call.
	 */
	private static MSPProjectTemplateUtil mspProjectTemplateUtil = null;
	private static final String PROJ_TEMP_ASSOC_ACCS_LIST = "PROJ_TEMP_ASSOC_ACCS_LIST";
	private static final String CHANGE_TEMP_ASSOC_ACCS_LIST = "CHANGE_TEMP_ASSOC_ACCS_LIST";
	
	public static final String PROJECT = "PROJECT";
	public static final String CHANGE = "CHANGE";
	public static final String RELEASE = "RELEASE";
	public static final String PROBLEM = "PROBLEM";
	
	public MSPProjectTemplateUtil()
	{}
	
	/**
	 * Synchronized so two threads making the first call cannot each create their own instance.
	 */
	public static synchronized MSPProjectTemplateUtil getInstance() throws Exception
	{
		if(mspProjectTemplateUtil == null)
		{
			mspProjectTemplateUtil = new MSPProjectTemplateUtil();
		}
		return mspProjectTemplateUtil;
	}
	
	/**
	 * Splits every known account into associated and available lists. checkall is true only when
	 * the template has no mapped accounts; then every account goes to available. Example: accounts
	 * {1,2,3} with the template mapped to {2} gives associated [2], available [1,3] and checkall
	 * false. Any failure is logged and not rethrown, so the caller may get a partly filled object.
	 */
	public JSONObject getTemplateAccountJSON(Long projTempID, String module) throws Exception
	{
		JSONObject projTempAccJSON = null;
		try
		{
			projTempAccJSON = new JSONObject();
			JSONArray available_accs = new JSONArray();
			JSONArray associated_accs = new JSONArray();
			Boolean checkAll = true;
			Iterator accountIter;
			Long accId;
			String accName;
			JSONObject accJSON;
			Map allAccountsMap = AccountUtil.getInstance().getAllAccounts_ReadOnly();
			accountIter = allAccountsMap.keySet().iterator();
			// An ID of 0 skips the lookup and takes the all-accounts branch.
			List accList = projTempID.equals(new Long(0)) ? new ArrayList() :getAccountsForTemplate(projTempID, module);
			if(!accList.isEmpty())
			{
				checkAll = false;
				while(accountIter.hasNext()){
					accId = (Long)accountIter.next();
					accName = (String)allAccountsMap.get(accId);
					accJSON = new JSONObject();
					accJSON.put("id", accId);
					accJSON.put("name", accName);
					if(accList.contains(accId))
					{
						associated_accs.put(accJSON);
					}
					else
					{
						available_accs.put(accJSON);
					}
				}
			}
			else
			{
				while(accountIter.hasNext()){
					accId = (Long)accountIter.next();
					accName = (String)allAccountsMap.get(accId);
					accJSON = new JSONObject();
					accJSON.put("id", accId);
					accJSON.put("name", accName);
					available_accs.put(accJSON);
				}
			}
			projTempAccJSON.put("available_accounts", available_accs);
			projTempAccJSON.put("associated_accounts", associated_accs);
			projTempAccJSON.put("checkall", checkAll);
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, "Exception in getting accounts JSON for project template {0}", projTempID);
			e.printStackTrace();
		}
		return projTempAccJSON;
	}
	
	public List<Long> getAccountsForProjectTemplate(Long projTempID) throws Exception
	{
		return getAccountsForTemplate(projTempID, PROJECT);
	}
	
	/**
	 * Unknown or null modules fall back to the project template tables. RELEASE and PROBLEM share
	 * one cache key and one pair of tables. A failing cache read or query is thrown to the caller.
	 */
	public List<Long> getAccountsForTemplate(Long projTempID, String module) throws Exception
	{
		List<Long> projectTemplateAccounts =null;
		String cacheKey;
		String templateTable;
		String mappingTable;
		String templateIdColumn;
		String accountIdColumn = "ACCOUNTID";
		if(CHANGE.equals(module))
		{
			cacheKey = CHANGE_TEMP_ASSOC_ACCS_LIST;
			templateTable = "ChangeTemplate";
			mappingTable = "ChangeTempAccMapping";
			templateIdColumn = "TEMPLATEID";
		}
		else if(RELEASE.equals(module) || PROBLEM.equals(module))
		{
			cacheKey = "RELEASE_TEMP_ASSOC_ACCS_LIST";
			templateTable = "TemplateDefinition";
			mappingTable = "TemplateAccMapping";
			templateIdColumn = "TEMPLATE_ID";
		}
		else
		{
			cacheKey = PROJ_TEMP_ASSOC_ACCS_LIST;//No I18N
			templateTable = "ProjectTemplate";//No I18N
			mappingTable = "ProjectTempAccountMapping";//No I18N
			templateIdColumn = "PROJECTTEMPLATEID";//No I18N
		}
		
		try
		{
			// The cache key is chosen per module and the entry is keyed by template ID, so
			// different modules never mix, except RELEASE and PROBLEM, which share one key.
			projectTemplateAccounts = (ArrayList<Long>)CacheUtil.getFromCache(cacheKey, projTempID);
			if(projectTemplateAccounts == null)
			{
				projectTemplateAccounts = new ArrayList();
				SelectQueryImpl sql = new SelectQueryImpl(new Table(mappingTable));
				sql.addSelectColumn(Column.getColumn(mappingTable, "*"));
				// The inner join drops mapping rows whose ACCOUNTID has no SDOrganization row. The
				// sort makes the list follow account name order.
				sql.addJoin(new Join(mappingTable, "SDOrganization", new String[] {accountIdColumn}, new String[] {"ORG_ID"}, Join.INNER_JOIN));
				sql.addSelectColumn(Column.getColumn("SDOrganization", "ORG_ID"));
				sql.addSelectColumn(Column.getColumn("SDOrganization", "NAME"));
				sql.addSortColumn( new SortColumn(Column.getColumn("SDOrganization", "NAME"), true));//No I18N
				sql.setCriteria(new Criteria(new Column(mappingTable, templateIdColumn), projTempID, QueryConstants.EQUAL));
				DataObject dob = DataAccessUtil.getInstance().get(sql);
				logger.log(Level.INFO, "Account DO for project template {0} is {1}", new Object[]{projTempID, dob});
				// An empty result is still cached as an empty list, so a template with no accounts
				// is not queried again on later calls.
				if(!dob.isEmpty()){
					Iterator iter = dob.getRows(mappingTable);
					while(iter.hasNext()){
						Row projTempAccRow = (Row)iter.next();
						Long accountId = (Long)projTempAccRow.get(accountIdColumn);
						projectTemplateAccounts.add(accountId);
					}
				}
				List tables = new ArrayList();
				tables.add(templateTable);
				tables.add(mappingTable);
				// The entry is registered with both the template table and the mapping table along
				// with the list.
				CacheUtil.addToCache(cacheKey, projTempID, projectTemplateAccounts, tables);
			}
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, "Exception in getting accounts for project template {0}", projTempID);
			e.printStackTrace();
			throw e;
		}
		return projectTemplateAccounts;
	}
	
	public Criteria getProjectTemplateScopeCriteria() throws Exception
	{
		return getTemplateScopeCriteria("ProjectTemplate", "PROJECTTEMPLATEID", "ProjectTempAccountMapping", "ACCOUNTID");
	}
	
	/**
	 * Builds "template ID IN (subquery)". The subquery left-joins templates to their mappings and
	 * keeps rows whose account is null or belongs to the logged-in user. The left join gives
	 * unmapped templates a null account, so they stay visible to everyone. Callers must handle a
	 * null result when scoping is off.
	 */
	public Criteria getTemplateScopeCriteria(String templateTable, String templateIdColumn, String mappingTable, String accountIdColumn) throws Exception {
		if(!MSPDeskUtil.getInstance().isAccountScopingNeededForV3API()){
			return null;
		}
		SelectQueryImpl subQuery = new SelectQueryImpl(Table.getTable(templateTable));
		subQuery.addSelectColumn(Column.getColumn(templateTable, templateIdColumn));
		subQuery.addJoin(new Join(templateTable, mappingTable, new String[]{templateIdColumn}, new String[]{templateIdColumn}, Join.LEFT_JOIN));
		Long loggedInUserID = ServiceDeskUtil.getInstance().getUserId();
		Column accountIdColumnObj = Column.getColumn(mappingTable, accountIdColumn);
		Criteria scopeCri = new Criteria(accountIdColumnObj, null,QueryConstants.EQUAL);	
		// A technician matches any account they belong to. Any other user matches only their
		// single requester account.
		if(ServiceDeskUtil.getInstance().isTechnicianCheck(loggedInUserID)){
			ArrayList userAccounts = AccountUtil.getInstance().getUserAccounts();
			scopeCri = scopeCri.or(new Criteria(accountIdColumnObj, userAccounts.toArray(), QueryConstants.IN));
		}
		else{
			scopeCri = scopeCri.or(new Criteria(accountIdColumnObj, AccountUtil.getInstance().getRequesterAccount(loggedInUserID), QueryConstants.EQUAL));
		}
		subQuery.setCriteria(scopeCri);
		DerivedColumn derivedCol = new DerivedColumn(templateIdColumn, subQuery);
		return new Criteria(Column.getColumn(templateTable, templateIdColumn), derivedCol, QueryConstants.IN);
	}
	
	public boolean isUserAuthorizedToViewProjTemplate(Long projTempID) throws Exception
	{
		return isUserAuthorizedToViewTemplate(projTempID, PROJECT);
	}
	
	/**
	 * A template with no mapped accounts is open to all. A technician needs at least one shared
	 * account. Any other user needs their requester account in the template's list. The user comes
	 * from the API context, unlike the scope criteria, which use getUserId.
	 */
	public boolean isUserAuthorizedToViewTemplate(Long projTempID, String module) throws Exception
	{
		if(!MSPDeskUtil.getInstance().isAccountScopingNeededForV3API()){
			return true;
		}
		List<Long> tempAccounts = getAccountsForTemplate(projTempID, module);
		int accountsLen = tempAccounts.size();
		if(accountsLen == 0) {return true;}
		Long loggedInUserID = ServiceDeskUtil.getInstance().getUserIdFromAPIContext();
		if(ServiceDeskUtil.getInstance().isTechnicianCheck(loggedInUserID))
		{
			ArrayList userAccounts = AccountUtil.getInstance().getUserAccounts();
			for(int itr = 0; itr<accountsLen ; itr++)
			{
				if(userAccounts.contains(tempAccounts.get(itr))){
					return true;
				}
			}
			return false;
		}
		else
		{
			return tempAccounts.contains(AccountUtil.getInstance().getRequesterAccount(loggedInUserID));
		}
	}
	
	/**
	 * Always matches requesters of the MSP organization. The template's account is added only when
	 * exactly one account is mapped and it differs from that organization. Example: with the MSP
	 * organization 5 and the template mapped to [7], the criteria are ACCOUNTID=5 OR ACCOUNTID=7.
	 * A template mapped to [7,8] or to nothing gives only ACCOUNTID=5.
	 */
	public Criteria getProjectTemplateMemberCriteria(Long projectTemplateID) throws Exception
	{
		Long mspAccountID = AccountUtil.getInstance().getMSPOrganization();
		Criteria accountCri = new Criteria(Column.getColumn("RequesterAccountMapping", "ACCOUNTID"), mspAccountID, QueryConstants.EQUAL);
		List<Long> tempAccounts = getAccountsForProjectTemplate(projectTemplateID);
		int accountsLen = tempAccounts.size();
		if(accountsLen == 1)
		{
			Long projectTemplateAccountID = tempAccounts.get(0);
			if(!mspAccountID.equals(projectTemplateAccountID))
			{
				accountCri = accountCri.or(new Criteria(Column.getColumn("RequesterAccountMapping", "ACCOUNTID"), projectTemplateAccountID, QueryConstants.EQUAL));
			}
		}
		return accountCri;
	}

	/**
	 * Turns the account criteria into a user filter: SDUser.USERID IN (users mapped to those
	 * accounts in RequesterAccountMapping).
	 */
	public Criteria getAllowedProjectTemplateMembersCriteria(Long projectTemplateID) throws Exception {
		Criteria accountCri = getProjectTemplateMemberCriteria(projectTemplateID);
		SelectQueryImpl subQuery = new SelectQueryImpl(Table.getTable("RequesterAccountMapping"));
		subQuery.addSelectColumn(Column.getColumn("RequesterAccountMapping", "USERID"));
		subQuery.setCriteria(accountCri);
		return new Criteria(Column.getColumn("SDUser", "USERID"), new DerivedColumn("USERID", subQuery), QueryConstants.IN);	
	}
}
