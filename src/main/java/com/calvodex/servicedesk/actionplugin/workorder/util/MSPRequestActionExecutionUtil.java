/*
 * Extends the request action execution helper with per-account scoping. Rule and menu queries gain
 * left joins to account mapping tables, and results are filtered so an item is kept for its own
 * account or, when it has no mapping, for every account. Rule data is cached per account under a
 * key built from module and account id, and getAllMenuDetails swaps the thread-local account
 * context while the parent loads menus. A single instance is reached through getInstance, created
 * lazily by ObjectHolder.
 */
package com.calvodex.servicedesk.actionplugin.workorder.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.util.MSPDCCommonUtil;
import com.adventnet.servicedesk.util.SDCacheUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSPRequestActionExecutionUtil extends RequestActionExecutionUtil
{
	private static Logger logger = Logger.getLogger(MSPRequestActionExecutionUtil.class.getName());
	
	protected MSPRequestActionExecutionUtil()
	{
	}
	
	/**
	 * The static initializer runs on the first getInstance call; if the registered lookup or the
	 * cast throws, the error is logged and instance stays null, so getInstance returns null from
	 * then on.
	 */
	private static class ObjectHolder
	{
		public static MSPRequestActionExecutionUtil instance;
		static {
			try
			{
				ServiceDeskUtil.getInstance();
				instance = ((MSPRequestActionExecutionUtil) ServiceDeskUtil.getUtilClassInstance("REQUEST_ACTION_EXECUTION_UTIL", null));
				if(instance == null) 
				{
					instance = new MSPRequestActionExecutionUtil();
				}
			}
			catch (Exception e)
			{
				logger.log(Level.SEVERE, "Unable to instantiate class for MSPRequestActionExecutionUtil:", e);
			}
		}
	}
	
	public static MSPRequestActionExecutionUtil getInstance() 
 	{
 		return  ObjectHolder.instance;
 	}
	
	/**
	 * Builds one {"id": key, "text": value} object per entry, skipping the three excluded role
	 * names; an empty map yields an empty array, and order follows the map's iteration order.
	 */
	public JSONArray getRolesJSONArray(Map rolesTable) throws Exception {
		JSONArray rolesArray = new JSONArray();
		JSONObject rolesJSON = null;
		for (Iterator rolesIter = rolesTable.entrySet().iterator(); rolesIter.hasNext();) {
			rolesJSON = new JSONObject();
			final Map.Entry roleEntry = (Map.Entry) rolesIter.next();
			// account-specific roles are not offered for selection
			if (!"SDAccountManager".equals(roleEntry.getValue())
					&& !"SDPointOfContact".equals(roleEntry.getValue())
					&& !"SDGuest".equals(roleEntry.getValue())) 
			{
				rolesJSON.put("id", roleEntry.getKey());
				rolesJSON.put("text", roleEntry.getValue());
				rolesArray.put(rolesJSON);
			}
		}
		return rolesArray;
	}
	
	/**
	 * Labels each site with its account: site id "5" named "North" in account "Retail" becomes
	 * "North [ Retail ]". Entries of vec must be String ids parseable as long, and result i is
	 * paired with vec element i, so the query must keep vec's order.
	 */
	public Vector getSiteVector(Vector vec) throws Exception {
		Vector siteVector = DBUtilities.getInstance().getResultVector("SDOrganization", null, "ORG_ID", "NAME", vec);		
		int siz = siteVector.size();
		if(siz>0)
		{
			for(int i=0;i<siz;i++)
			{
				String accName = AccountUtil.getInstance().getAccountName(AccountUtil.getInstance().getAccountForSite(Long.parseLong((String) vec.get(i))));
				String siteName = (String)siteVector.get(i);
				siteVector.set(i, siteName +" [ "+accName+" ]");
			}
		}
		return siteVector;
	}
	
	@Override
	public JSONObject getAutoActionEditObj(HttpServletRequest request) throws Exception
	{
		JSONObject mainJson = super.getAutoActionEditObj(request);
		String action_id = request.getParameter("action_id");
		// Accounts mapped to this action id are added under "accounts"; keys set by the parent are
		// kept.
		JSONArray accountsArray = AccountUtil.getInstance().getAccMappingList("CustomTrigger",action_id,true, "Rule_ActionsAccountMapping", "RULE_ID", "ACCOUNTID");
		mainJson.put("accounts", accountsArray);
		return mainJson;
	}
	
	@Override
	public DataObject getActionTriggerDO(String module, Long siteId) throws Exception
	{
		// Without a site there is no account to scope by, so the parent's unscoped lookup is used.
		if(siteId == null)
			return super.getActionTriggerDO(module, siteId);
		DataObject actionTriggerDO = null;
		Long accountId = AccountUtil.getInstance().getAccountForSite(siteId);
		// The cache is per account, not per site: module "Request" and account 7 give key
		// "Request_AUTOACTIONS_7", shared by every site of that account.
		actionTriggerDO = (DataObject)SDCacheUtil.getFromCache(module+"_AUTOACTIONS_"+accountId);
		if(actionTriggerDO==null)
		{
			List tableNames = null;
			try
			{
				SelectQueryImpl sq = constructAndFetchRuleSelectQry(module,accountId);
				actionTriggerDO = DataAccessUtil.getInstance().get(sq);
				tableNames = getTableNamesForRuleDefDO();
				// The table list handed to the cache includes Rule_ActionsAccountMapping, added by
				// getTableNamesForRuleDefDO.
				SDCacheUtil.addToCache(module+"_AUTOACTIONS_"+accountId, actionTriggerDO, tableNames);
			}
			catch (Exception ex)
			{
				// On failure nothing is cached and the error goes to the caller, so the next call
				// queries again.
				ex.printStackTrace();
				throw ex;
			}
		}
		return actionTriggerDO;
	}
	
	@Override
	protected Criteria getModuleCriteria()
	{
		return MSPDCCommonUtil.excludeUnimplementedMenus(super.getModuleCriteria());
	}
	
	@Override
	public SelectQueryImpl constructAndFetchRuleSelectQry(String module,Long accountId)
	{
		SelectQueryImpl sq = super.constructAndFetchRuleSelectQry(module,accountId);
		// A null account leaves the parent's query unchanged.
		if(accountId == null)
			return sq;
		// restrict to rules of this account or rules without an account mapping
		Join accJoin = new Join("RuleDefinition", "Rule_ActionsAccountMapping", new String[]{"RULEID"},new String[]{"RULE_ID"}, Join.LEFT_JOIN);
		sq.addJoin(accJoin);
		Criteria acc_crit = new Criteria(Column.getColumn("Rule_ActionsAccountMapping","ACCOUNTID"),accountId,QueryConstants.EQUAL);
		// Because the join is a left join, rules with no mapping row get a null ACCOUNTID and pass
		// this second branch; for account 7, rules mapped to 7 or unmapped are kept and one mapped
		// to 8 is dropped.
		acc_crit = acc_crit.or(new Criteria(Column.getColumn("Rule_ActionsAccountMapping","ACCOUNTID"),null,QueryConstants.EQUAL));
		// ANDed onto the parent's criteria, which must already be non-null here.
		sq.setCriteria(sq.getCriteria().and(acc_crit));
		return sq;
	}
	
	@Override
	public List getTableNamesForRuleDefDO()
	{
		List tableNames = super.getTableNamesForRuleDefDO();
		// Mutates and returns the parent's list so the cache entry covers the mapping table joined
		// in constructAndFetchRuleSelectQry.
		tableNames.add("Rule_ActionsAccountMapping");
		return tableNames;
	}
	
	@Override
	public JSONObject getAllMenuDetails() throws Exception
	{
		// Saved before the override so the finally block can restore it even when the parent
		// throws; a null context is restored as null.
		HashMap resources = MSPThreadLocal.get();
		
		// fetch with a temporary thread-local account context, then restore the original one
		try {
			HashMap accMap = new HashMap<>();
			accMap.put("1", "0");
			MSPThreadLocal.set(accMap);
			return super.getAllMenuDetails();
		}
		finally {
			MSPThreadLocal.set(resources);
		}
	}
	
	@Override
	public SelectQueryImpl getMenuItemsSelectQuery() throws Exception
	{
		SelectQueryImpl sq = super.getMenuItemsSelectQuery();
		String[] joinColumns = new String[] { "MENUID" };
		// The left join keeps menus that have no account mapping, and the selected mapping columns
		// are what addAccountDetailsToMenu reads later.
		sq.addJoin(new Join("MenuAction", "MenuActionAccountMapping", joinColumns, joinColumns, Join.LEFT_JOIN));
		sq.addSelectColumn(Column.getColumn("MenuActionAccountMapping", "*"));
		return sq;
	}
	
	@Override
	public boolean isMenuOfService(JSONObject menuDetails,Long serviceId, Long accountId)
	{
		// Can only narrow the parent's answer: with account 3 a menu whose "accountid" is 4 gives
		// false, while menus without "accountid", or a null account, keep the parent's result.
		boolean isMenuOfService =  super.isMenuOfService(menuDetails, serviceId, accountId);
		if(isMenuOfService && accountId!=null && menuDetails.has("accountid")){
			isMenuOfService = accountId.equals(menuDetails.getLong("accountid"));
		}
		return isMenuOfService;
	}
	
	public JSONObject addAccountDetailsToMenu(DataObject menuListDO, Row menuRow, JSONObject menuJSON) throws Exception
	{
		// Returns the same JSON object, with "accountid" set only when a mapping row is linked to
		// menuRow, which is what isMenuOfService tests with has.
		Row menuActionAccountMappingRow = menuListDO.getRow("MenuActionAccountMapping", menuRow);
		if(menuActionAccountMappingRow!=null){
			menuJSON.put("accountid", menuActionAccountMappingRow.getLong("ACCOUNTID"));
		}
		return menuJSON;
	}
	
	protected Vector getValueVectorForCriteria(Vector vector, int criteria, String module) throws Exception
	{
		Vector valueVec = new Vector();
		// Only criteria code 201 is handled, resolving the ids in vector to approval status names;
		// any other code returns an empty vector.
		switch(criteria)
		{
			case 201:
				valueVec = DBUtilities.getInstance().getResultVector("ApprovalStatusDefinition", null, "STATUSID", "STATUSNAME", vector);
				break;
		}
		return valueVec;
	}
}
