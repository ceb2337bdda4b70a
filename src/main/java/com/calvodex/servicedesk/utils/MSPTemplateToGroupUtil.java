package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Account-aware variant of TemplateToGroupUtil that narrows a template's support groups to the
 * accounts tied to the request or template.
 */
public class MSPTemplateToGroupUtil extends TemplateToGroupUtil{

	private static Logger logger = Logger.getLogger(TemplateToGroupUtil.class.getName());
	private static MSPTemplateToGroupUtil util = null;

	/**
	 * Synchronized lazy creation, so all callers share one instance.
	 */
	public static synchronized MSPTemplateToGroupUtil getInstance() throws Exception{

		if(util == null )
		{
			util = new MSPTemplateToGroupUtil();
		}
		return util;
	}

	public TreeMap getSelectedGroupsList(Long templateId) throws Exception{
		// An empty array rather than null, so the lookup of the template's mapped accounts still
		// runs and groups are restricted to those accounts.
		return getSelectedGroupsList(templateId,new String[]{});
	}
	
	/**
	 * This method is used to get the groups of the template, restricted to the given accounts
	 * and the accounts mapped to the template
	 * @param templateId
	 * @param account
	 * @return
	 * @throws Exception
	 */
	public TreeMap getSelectedGroupsList(Long templateId,String[] account) throws Exception{
		
		//Constructing query for account specific group
		SelectQueryImpl sqiG=getSelectGroupQuery(templateId);

		String tableName = null, templateColumnName = null, accountColumnName = null;
		// Catalog templates keep their account mappings in a separate table; the column names are
		// the same in both.
		if(ServiceCatalogUtil.getInstance().isCatalogTemplate(templateId)){
			tableName = "ServiceTempAccMapping";
			templateColumnName = "TEMPLATEID";
			accountColumnName = "ACCOUNTID";
		}else{
			tableName = "ReqtempAccountMapping";
			templateColumnName = "TEMPLATEID";
			accountColumnName = "ACCOUNTID";
		}
		// A null array skips account filtering entirely, so every group from the base query is
		// returned.
		if(account!=null){
			List<Long> accountList=new ArrayList<>();
			for(int i=0;i<account.length;i++){
				// Every entry must be numeric; one bad value throws and aborts the whole lookup.
				accountList.add(Long.valueOf(account[i]));
			}
			//get all the accounts mapped to the template and add them to the account list
			SelectQueryImpl sqi=new SelectQueryImpl(Table.getTable(tableName));
			sqi.addSelectColumn(Column.getColumn(tableName, "*"));
			sqi.setCriteria(new Criteria(Column.getColumn(tableName, templateColumnName), templateId,QueryConstants.EQUAL));
			DataObject acDO=DataAccessUtil.getInstance().get(sqi);
			Iterator iter = acDO.getRows(tableName);
			while(iter.hasNext()){
				Row accRow=(Row) iter.next();
				Long accID = (Long) accRow.get(accountColumnName);
				// Keeps the list free of duplicates and skips mapping rows with no account.
				if(!accountList.contains(accID) && accID!=null){
					accountList.add(accID);
				}
			}
			// With no requested and no mapped accounts, the group query stays unrestricted.
			if(accountList.size()>0){
				Criteria crit=AccountUtil.getInstance().getAccountBasedCriteriaForSupportGroups(accountList.toArray(new Long[accountList.size()]));	
				sqiG.setCriteria(sqiG.getCriteria().and(crit));
			}
		}
		//get the DO of the groups
		DataObject gDO =DataAccessUtil.getInstance().get(sqiG);
		logger.log(Level.FINE, " gDO {0}", gDO);
		
		return getGFromDO(gDO);
	}  	
	


	/**
	 * This method is used to handle the associated/disassociated technicians/groups in account specific template
	 * @param templateId
	 * @param toAdd
	 * @param toDelete
	 * @throws Exception
	 */
	public void handleAddAndDeleteTechniciansGroups(Long templateId, Set toAdd, Set toDelete) throws Exception
	{		
		// To remove the each technician group
        if(toDelete.size() > 0) 
		{
        	logger.log(Level.FINE, "handleAddAndDeleteTechniciansGroups >> technicianGroups to be removed {0}", toDelete);
            // Removal failures are printed and swallowed so that additions still run. Both sets
            // must be non-null, since size() is called on each.
            try{
            	removeTechnicianGroups(toDelete, templateId);
            }catch(Exception e) {
            	e.printStackTrace();
            }
		}			

        if(toAdd.size() > 0) 
        {
        	logger.log(Level.FINE, "handleAddAndDeleteTechniciansGroups >> technicianGroups to be added {0}", toAdd);
        	addTechnicianGroups(toAdd, templateId);
		}			
	}
	
	
	@Override
	public void handleTechnicianGroups(DataObject rtDO, String[] technicianGroups,Set oldTechnicianGroups,String mode) throws Exception {
		// With no groups selected, the value is passed to the parent unchanged.
		if(technicianGroups != null && technicianGroups.length > 0){
			
			// current request wrapper kept in the thread local
			SDRequestWrapper request = (SDRequestWrapper) MSPThreadLocal.get().get("17");
			// With no request wrapper on the thread, there are no associated accounts to filter
			// by, so all selected groups are kept.
			if(request != null){
				Long[] accontIds = null;
				if(accontIds == null){
					String accountIdStr = request.getParameter("associated_accounts");
					
					if(accountIdStr != null){
						// Strips brackets from a list such as "[3,7]", giving "3,7" and then ids 3
						// and 7. Each entry must be a bare number; surrounding spaces make the
						// Long constructor throw.
						accountIdStr = accountIdStr.replaceAll("\\[","").replaceAll("\\]","");
						// An input of "[]" becomes empty here, so no accounts are set and no
						// filtering happens.
						if(!accountIdStr.isEmpty()) {
							String[] accountIdStrArr = accountIdStr.split(",");
							accontIds = new Long[accountIdStrArr.length];
							for(int i=0;i<accountIdStrArr.length;i++){
								accontIds[i] = new Long(accountIdStrArr[i]);
							}
						}
					}
				}
				if(accontIds != null && accontIds.length > 0){ //only restrict the groups when accounts are associated
					List<String> accountSupportGroups=new ArrayList<String>();
					JSONArray groupJSONArray=AccountUtil.getInstance().getSupportGroupForAccount(accontIds,Boolean.FALSE);
					groupJSONArray.forEach(groupJSON->{
						accountSupportGroups.add(((JSONObject)groupJSON).getString("id"));
					});
					// Copied into a LinkedList because the list from Arrays.asList is fixed-size,
					// and retainAll would throw when it removes entries.
					List<String> selectedTechGroups = new LinkedList(Arrays.asList(technicianGroups));
					// Matching is on exact id strings. Order and duplicates from the request are
					// kept, and the result may be empty.
					selectedTechGroups.retainAll(accountSupportGroups);//remove all groups not belongs to selected accounts
					technicianGroups = selectedTechGroups.toArray(new String[0]);
				}
			}
		}
		// Reached on every path, whether or not filtering took place.
		super.handleTechnicianGroups(rtDO, technicianGroups, oldTechnicianGroups, mode);
	}
	
	/**
	 * This method is used to get the requesttemplateId
	 * @param rtDO
	 * @return
	 * @throws Exception
	 */
	public Long getRequestTemplateId(DataObject rtDO) throws Exception {
		String tableName = "RequestTemplate_List";
		String columnName = "TEMPLATEID";
		// rtDO must contain a RequestTemplate_List row.
		Row rtlist = rtDO.getRow(tableName);
		return (Long)rtlist.get(columnName);
	}
	
}
