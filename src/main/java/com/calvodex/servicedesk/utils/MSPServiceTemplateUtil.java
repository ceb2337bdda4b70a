/*
 * Extends the service-template utility so that approval settings, approver lookups, SLA
 * associations and user-group lists are narrowed to accounts. A lazily created singleton copies
 * each account's approval configuration from one template to another, and it narrows the inherited
 * approver query and field list. It builds approver maps keyed by user id or by role id plus
 * "_orgRoleId", which the single-account overload turns into user and org-role JSON. Several
 * methods read the current user from ServiceDeskUtil and the account from thread-local holders, so
 * that per-thread context must be set before they run. The SLA association methods share one query
 * builder whose results feed validation and criteria narrowing.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.FieldDetail;
import com.adventnet.servicedesk.orgroles.util.RoleUtils;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.template.request_templates.MSPRequestTemplateAPIHandler;
import com.calvodex.servicedesk.workorder.approval.util.MSPRequestMLAUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSPServiceTemplateUtil extends ServiceTemplateUtil{

	  /**
	   * The private constructor makes getInstance the only way to obtain the object.
	   */
	  private MSPServiceTemplateUtil(){

	  }
	  private static final Logger LOGGER = Logger.getLogger(MSPServiceTemplateUtil.class.getName());
	  /**
	   * Created on the first getInstance call; getInstance is synchronized, so concurrent first
	   * calls still produce a single instance.
	   */
	  private static MSPServiceTemplateUtil INSTANCE = null;
	  public static synchronized MSPServiceTemplateUtil getInstance(){
	
	    if(INSTANCE == null) {
	      INSTANCE = new MSPServiceTemplateUtil();
	    }
	    return INSTANCE;
	  }
	
	  /**
	   * Reads the settings of templateId for each account and writes them onto copyTemplateId;
	   * when is_incident_to_service is true, the SLA, flags and stage approvers keep their
	   * defaults (null, false, empty) and only the approval level names are copied.
	   */
	  public void copyApprovalDetails(Long templateId, Long copyTemplateId, boolean is_incident_to_service) throws Exception{
		// The account list comes from the target template's mappings, while the settings below are
		// read from the source template for each of those accounts.
		List accounts =  MSPDeskUtil.getInstance().getAccountsForItem(copyTemplateId.toString(), "ServiceTempAccMapping","TEMPLATEID", "ACCOUNTID");
		// A null entry stands for the default-workflow configuration and is later passed on as
		// account "0".
		if(MSPServiceCatalogUtil.getInstance().getTemplatesWithDefaultWorkflow().contains(templateId)) {
					accounts.add(null);
				}
		int size = accounts.size();
			for(int i=0;i<size;i++){
				Long slaId=null;
				boolean isAutoApproval = false, isAllShouldApprove = false, isFirstResponse = false, isAssignTechIfApproved = false;
				HashMap selectedApproversMap = new HashMap();
				HashMap<String, String[]> stageApproval = new HashMap<String, String[]>();
				if(!is_incident_to_service) {
					Criteria c = new Criteria(Column.getColumn("ServiceTempAccMapping", "TEMPLATEID"),templateId, QueryConstants.EQUAL);
					c = c.and(Column.getColumn("ServiceTempAccMapping", "ACCOUNTID"),accounts.get(i),QueryConstants.EQUAL);
					DataObject tempAccDO = DataAccessUtil.getInstance().get("ServiceTempAccMapping", c);
					Row tempRow = tempAccDO.getRow("ServiceTempAccMapping");
			    		slaId = (Long) tempRow.get("SLAID");
			    		// These columns are unboxed into primitives, so the mapping row must hold
			    		// non-null flag values.
			    		isAutoApproval = (Boolean) tempRow.get("AUTOAPPROVAL");
			    		isAllShouldApprove  = (Boolean) tempRow.get("ALLSHOULDAPPROVE");
			    		isFirstResponse = (Boolean) tempRow.get("FIRSTRESPONSE");
			    		isAssignTechIfApproved = (Boolean) tempRow.get("ASSIGNTECHIFAPPROVED");
			    		selectedApproversMap = MSPServiceCatalogUtil.getInstance().getSelectedApproversForServiceTemplate(templateId.toString(),accounts.get(i)!= null ? accounts.get(i).toString() : "0");
			    		stageApproval = new HashMap<String,String[]>();
			    		// Stages run from 1 to 5, and the approver map is keyed by Long stage
			    		// numbers, which is why j is a Long. For example, a list stored under 2L
			    		// becomes the "Stage2Approval" entry.
			    		for(Long j=1l;j<=5l;j++){
			    			List<String> selApprList = (List<String>)selectedApproversMap.get(j);
			    			if(selApprList != null) {
			    				stageApproval.put("Stage"+j+"Approval",selApprList.toArray(new String[0]));
			    			}
			    		}
				}
				// Level display names come from the approvers configured for the source template
				// and the same account, so they follow the account being copied.
				DataObject  templateConfiguredApprsDO = DataAccessUtil.getInstance().get(MSPRequestMLAUtil.getInstance().getTempConfiguredApproverSQ(templateId,(Long)accounts.get(i)));
				HashMap<Integer, String> levelNames = MSPRequestTemplateAPIHandler.getInstance().getApprovalLevelDisplayName(templateId, templateConfiguredApprsDO);
				MSPServiceCatalogUtil.getInstance().updateConfigForServiceTemplate(accounts.get(i)!= null ? accounts.get(i).toString() : "0", copyTemplateId.toString(), slaId, isAutoApproval, isAllShouldApprove, isFirstResponse, isAssignTechIfApproved, stageApproval,levelNames);
			}
	  }

  @Override
  public ArrayList getWorkOrderFieldDetails(HttpServletRequest request, Object requestTemplate, String userType, String woID, String mode, DataObject woPersonality, boolean isArchiveMode) throws Exception{
    // The parent's list is changed in place: the SITEID field is forced mandatory, and the same
    // list object is returned.
    ArrayList fields = super.getWorkOrderFieldDetails(request, requestTemplate, userType, woID, mode, woPersonality, isArchiveMode);
    int fieldsSize = fields.size();
    for(int i=0; i<fieldsSize; i++){
      FieldDetail field = (FieldDetail)fields.get(i);
      if("SITEID".equals(field.getName())){
        field.setMandatory(true);
      }
    }
    return fields;
  }

	@Override
	public SelectQuery getServiceApproverSQL()throws Exception{
		SelectQuery sq = super.getServiceApproverSQL();
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		// Only requesters are limited here, to departments whose site maps to the requester's
		// account or to the MSP organization. The IN test on the left-joined mapping drops
		// departments whose site has no account row. The parent query must already carry criteria,
		// since its criteria are extended with and().
		if(UserAdminUtil.getInstance().isRequester(userId)) {
			Long accountIds[] = {AccountUtil.getInstance().getRequesterAccount(userId), AccountUtil.getInstance().getMSPOrganization()};
				sq.addJoin(new Join("DepartmentDefinition", "AccountSiteMapping", new String[]{"SITEID"}, new String[]{"SITEID"}, Join.LEFT_JOIN));
				Criteria mspCriteria = sq.getCriteria().and(new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"), accountIds , QueryConstants.IN));
				sq.setCriteria(mspCriteria);
			}
			return sq;
		}

	public LinkedHashMap<String,Map<String, String>> getServiceApproverDetails() throws Exception {
		// An empty thread-local means no account context, so the MSP organization is used. For
		// example, thread account 12 with organization 1 gives {12, 1}, and account 1 alone gives
		// {1}.
		Long accountId = MSPThreadLocal.get().isEmpty() ? null: MSPThreadLocal.getAccountId();
		Long mspAccountId = AccountUtil.getInstance().getMSPOrganization();
		if(accountId == null) {
			accountId = mspAccountId;
		}
		Long[] accArray;
		if(!mspAccountId.equals(accountId)) {
			accArray = new Long[] {accountId, mspAccountId};
		} else {
			accArray = new Long[] {accountId}; 
		}
		return this.getAccountApprovers(accArray);
	}
	
	/**
	 * Builds the same one- or two-account array as getServiceApproverDetails, then returns a
	 * two-element JSON array: first {"users": [...]}, then {"org_roles": [...]}.
	 */
	public  JSONArray getAccountApprovers(Long accountId) throws Exception {
		Long mspAccountId = AccountUtil.getInstance().getMSPOrganization();
		Long[] accArray;
		if(!mspAccountId.equals(accountId)) {
			accArray = new Long[] {accountId, mspAccountId};
		} else {
			accArray = new Long[] {accountId}; 
		}
		Map serviceApproverList = this.getAccountApprovers(accArray);
		Set<Map.Entry<String, HashMap>> entrySet = serviceApproverList.entrySet();
		JSONArray roles = new JSONArray();
		JSONArray users = new JSONArray();
		JSONObject optionJSON = new JSONObject();
		JSONArray optionsJSONArr = new JSONArray();
		for(Map.Entry<String, HashMap> entry : entrySet) {
			optionJSON = new JSONObject();
			String id = entry.getKey();
			// Role keys look like "7_orgRoleId" and become id "7"; user keys are plain user ids
			// and never contain the suffix.
			int index = id.indexOf("_orgRoleId");
			if(index != -1){
				id = id.substring(0, index);
				optionJSON.put("id", id);
				optionJSON.put("name", entry.getValue().get("NAME"));
				roles.put(optionJSON);
			}
			else {
				optionJSON.put("id", entry.getKey());
				optionJSON.put("name", entry.getValue().get("NAME"));
				// The details text names the department alone when the user has no e-mail, so the e-mail is kept apart.
				optionJSON.put("email_id",entry.getValue().get("EMAILID"));
				users.put(optionJSON);
			}
		}
		JSONObject orgRolesJSON = new JSONObject();
		JSONObject usersJSON = new JSONObject();
		orgRolesJSON.put("org_roles", roles);
		usersJSON.put("users", users);	
		optionsJSONArr.put(usersJSON);
		optionsJSONArr.put(orgRolesJSON);
		return optionsJSONArr;
	}
	
	  /**
	   * Org roles go in first, skipping the account-manager and point-of-contact roles, and users
	   * from the approver query follow, so insertion order puts roles before users. Any exception
	   * is printed and swallowed, so the caller may get only the roles gathered before the
	   * failure, or an empty map.
	   */
	  public  LinkedHashMap<String,Map<String, String>> getAccountApprovers(final Long[] accArray) throws Exception {
	    
	    RoleUtils roleUtil = RoleUtils.getInstance();
	    ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
	    
	    LinkedHashMap<String,Map<String, String>> approversList  = new LinkedHashMap<String,Map<String, String>>();
	    try {
	      Long requesterId = sdUtil.getUserId();
	      
	      DataObject orgRolesDO = getOrgRoles();
	      ArrayList accMgrPocRoleIds = new ArrayList();
	      accMgrPocRoleIds.add(MSPDeskUtil.getInstance().getAccountManagersRoleId());
	      accMgrPocRoleIds.add(MSPDeskUtil.getInstance().getPointOfContactRoleId());
	      Criteria orgRolesCriteria = new Criteria(Column.getColumn("OrgRoles", "ORGROLEID"),accMgrPocRoleIds.toArray(),QueryConstants.NOT_IN);
	      Iterator<Row> orgRoleItr = orgRolesDO.getRows("OrgRoles", orgRolesCriteria);
	      while (orgRoleItr.hasNext()) {
	        Row orgRoleRow = orgRoleItr.next();
	        Long roleId = (Long) orgRoleRow.get("ORGROLEID");
	        String roleName = (String) orgRoleRow.get("ORGROLENAME");
	        String roleDetails = "";
	        // Role details are filled only for requesters. roleDetails is reassigned for each
	        // associated user, so the text keeps the last user only. A user with name N, e-mail E
	        // and department D gives " [N] [E] [D]".
	        if("Requester".equalsIgnoreCase(sdUtil.getUserType())){
	          String associatedEntity = (String) orgRoleRow.get("ASSOCIATEDENTITY");
	          List<Map<String, Object>> orgRoleUsers = roleUtil.getAssociatedUsers(roleId, roleName, associatedEntity, requesterId);
	          if (orgRoleUsers != null) {
	            for (Map<String, Object> userDetails : orgRoleUsers) {
	              String userName = (String) userDetails.get("FIRST_NAME");
	              String email = (String) userDetails.get("EMAILID");
	              String deptName = (String) userDetails.get("DEPTNAME");
	              roleDetails =" [" + userName + "]";
	              if (email != null && !"".equals(email)) {
	                roleDetails = roleDetails+" [" + email + "]";
	              }
	              if (deptName != null) {
	                roleDetails +=" [" + deptName + "]";
	              }
	            }
	          }
	        }
	        // Despite the key, "EMAIL" holds the bracketed details text, not an address.
	        Map<String, String> role = new HashMap<String, String>(2);
	        role.put("NAME", roleName);
	        role.put("EMAIL", roleDetails);
	        approversList.put(roleId + "_orgRoleId" , role);
	      }
	      // Called on this instance, so requesters already get the account join from the override
	      // above. Non-requesters are limited to the accounts in accArray unless the global
	      // AllowedUsers setting is "AllUsers". Either way, the join is added at most once.
	      SelectQuery sq = getServiceApproverSQL();
	      Long userId = ServiceDeskUtil.getInstance().getUserId();
	      String allowedUsers = GlobalConfigUtil.getInstance().getGlobalConfigValue("AllowedUsers", "ApprovalRestriction");
	      if(!UserAdminUtil.getInstance().isRequester(userId) && !"AllUsers".equals(allowedUsers)) {
	    	  sq.addJoin(new Join("DepartmentDefinition", "AccountSiteMapping", new String[]{"SITEID"}, new String[]{"SITEID"}, Join.LEFT_JOIN));
	    	  Criteria mspCriteria = sq.getCriteria().and(new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"), accArray , QueryConstants.IN));
	    	  sq.setCriteria(mspCriteria);
	      }
          LinkedHashMap tempHashMap=null;
          LOGGER.log(Level.INFO, "Database Connection is requested : getAccountApprovers ");
		  // Each result row becomes an entry keyed by the user id string. "EMAIL" holds the
		  // details text and "EMAILID" holds the raw e-mail or "". For example, an empty e-mail
		  // with department D gives details " [D]".
		  tempHashMap = SDQueryExecutor.execQuery(sq, new SDQueryExecutor.SDDataSetTransformer<LinkedHashMap>() {
			@Override
			public LinkedHashMap transform(DataSet serviceApprsDs) throws SQLException {
				LinkedHashMap<String,Map<String, String>> tempApproversList  = new LinkedHashMap<String,Map<String, String>>();
				while(serviceApprsDs.next()){
		 				  Long approverUserId = serviceApprsDs.getAsLong("USER_ID");
		 				  String userName	=	(String)serviceApprsDs.getValue("FIRST_NAME");
		 				  String email		=	(String)serviceApprsDs.getValue("EMAILID");
		 				  String deptName	=	(String)serviceApprsDs.getValue("DEPTNAME");
		 				 String details ="";
		 				  if(email != null && !"".equals(email))
		 				  {
		 				    details = " ["+email+"]";
		 				  }
		 				  if(deptName != null){
		 				    details += " ["+deptName+"]";
		 				  }
		 				  Map<String, String> approver = new HashMap<String, String>(2);
		 				  approver.put("NAME", userName);
		 				  approver.put("EMAIL", details);
		 				  approver.put("EMAILID", email == null ? "" : email);
		 				  tempApproversList.put(approverUserId.toString(), approver);  
		 			  }
		 			  return tempApproversList;	
			}});
			// User-id keys cannot collide with the suffixed role keys, so putAll only appends the
			// users.
			approversList.putAll(tempHashMap);	  	 
	    }	catch (Exception e) {
	      e.printStackTrace();
	    }
	    return approversList;
	  }
	
	/* 
	 * Gets the approvers of the Requester's account for that service. If not available falls back to the
	 * approvers given by the parent class.
	 */
	@Override
	public List<String> getApproversForService(Long serviceID, int stageId)throws Exception{
		// Non-requesters keep account 0, which sends the lookup straight to the parent's
		// approvers.
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		Long accountId = 0l;
		if(UserAdminUtil.getInstance().isRequester(userId)) {
			accountId = AccountUtil.getInstance().getRequesterAccount(userId);
		}
		return getApproversForService(serviceID,stageId, accountId.toString());
	}
	
	public List<String> getApproversForService(Long serviceID, int stageId, String accID)throws Exception{
		// For a real account, the account-specific list for the stage is used. The stage is
		// widened to long to match the Long keys. With no map, or no list for that stage, it falls
		// back to the parent.
		if(!"0".equals(accID)){
			List<String> approversForService = new ArrayList<String>(5);
			ServiceDeskUtil.getInstance().getUserId();
			HashMap  serviceApprs = MSPServiceCatalogUtil.getInstance().getSelectedApproversForServiceTemplate(serviceID.toString(), accID);
			if(serviceApprs != null){
				approversForService = (ArrayList) serviceApprs.get((long)stageId);
				if(approversForService != null){
					return approversForService;
				}
			}
		}
		return super.getApproversForService(serviceID, stageId);
	}
	
	
	public DataObject getServiceTemplateSLAAssociationsForMSP(Long userId) throws Exception{
		// With every filter null, the account is taken from AccountThreadLocal and neither
		// template nor association is restricted.
		return getServiceTemplateSLAAssociationsForMSP(userId, null, null, null);
	}
	
	/**
	 * The criteria are combined in sequence: ((account in the user's accounts AND account equals
	 * accountId) OR mapping account is null), then AND the association id, then AND the template.
	 * An accountId of 0 or null (after the thread-local fallback) drops the exact-account test.
	 * For example, user accounts {3,5} with accountId 5 keeps rows for account 5 or with no
	 * account.
	 */
	public DataObject getServiceTemplateSLAAssociationsForMSP(Long userId, Long accountId, Long templateId, Long associationId) throws Exception{
		SelectQuery query = MSPRequestTemplateCacheUtil.getInstance().getServiceTemplateSLAAssociationsSQL();
			ArrayList userAccounts = AccountUtil.getInstance().getUserAccounts(userId);
			if(accountId == null) {
				accountId = AccountThreadLocal.getAccountId();
			}
			Criteria slaAssCrit = new Criteria(Column.getColumn("SC_TemplateSLAAssociationAcc_Mapping", "ACCOUNTID"),userAccounts.toArray(), QueryConstants.IN);
			if(accountId != null && accountId != 0) {
				slaAssCrit = slaAssCrit.and(new Criteria(Column.getColumn("SC_TemplateSLAAssociationAcc_Mapping", "ACCOUNTID"),accountId, QueryConstants.EQUAL));
			}
			// Rows whose mapping has a null ACCOUNTID are kept whatever the user's accounts are.
			slaAssCrit = slaAssCrit.or(new Criteria(Column.getColumn("SC_TemplateSLAAssociationAcc_Mapping", "ACCOUNTID"),null, QueryConstants.EQUAL));
			if(associationId != null) {
				slaAssCrit = slaAssCrit.and(new Criteria(Column.getColumn("SC_TemplateSLAAssociation", "ID"),associationId, QueryConstants.EQUAL));
			}
			if(templateId != null) {
				Criteria templateCriteria = new Criteria(Column.getColumn("SC_TemplateSLAAssociation", "TEMPLATE"),templateId, QueryConstants.EQUAL);
				// When a specific association is checked, associations with no template also match
				// the template test.
				if(associationId != null) {
					templateCriteria = templateCriteria.or(new Criteria(Column.getColumn("SC_TemplateSLAAssociation", "TEMPLATE"),null, QueryConstants.EQUAL));
				}
				slaAssCrit = slaAssCrit.and(templateCriteria);
			}
			// The cached query's own criteria, when present, are ANDed with the account filters
			// instead of being replaced.
			Criteria crit = query.getCriteria();
			if(crit == null){
				crit = slaAssCrit;
			}
			else{
				crit = crit.and(slaAssCrit);
			}
			query.setCriteria(crit);

		return ResourcesUtil.getInstance().get(query);
	}
	
	public boolean validateRequestSLAAssociation(Long associationId,Long templateId,Long requesterId,Long siteId) throws Exception {
		// The account is derived from the site, so validation checks the association against the
		// site's account rather than the thread's.
		Long accountId = AccountUtil.getInstance().getAccountForSite(siteId);
		DataObject assocObj = getServiceTemplateSLAAssociationsForMSP(requesterId,accountId,templateId,associationId);
		// The result holds this table only when at least one association row matched all the
		// filters.
		if(assocObj.containsTable("SC_TemplateSLAAssociation")){
			return true;
		}
		return false;
	}
	
	public List<Long> filterReqAccUgs(Long userId,List<Long> assnUserGroups) throws Exception {
		// The passed list is narrowed in place with retainAll and returned, so the caller's list
		// loses any groups outside the requester's account.
		Long userAccount = AccountUtil.getInstance().getRequesterAccount(userId);
		Map accountuserGrpsMap = MSPUserGroupUtil.getInstance().getUsergroupsForAccounts(new Long[]{userAccount});
		List<Long> accountuserGrps = new ArrayList();
		Iterator iter = accountuserGrpsMap.keySet().iterator();
		while(iter.hasNext()) {
			// Map keys are converted through their string form, so any key whose text is numeric
			// works.
			accountuserGrps.add(Long.valueOf(iter.next().toString()));
		}
		assnUserGroups.retainAll(accountuserGrps);
		return assnUserGroups;
	}
	
	public Criteria modifySLAAllowedValueCriteriaForServiceRequestTemplate(Criteria cri,Long userId, Long templateId) throws Exception {
		// Uses the thread's account, gathers the association ids visible to the user for this
		// template, and ANDs an IN test on them into the given criteria.
		DataObject dob = getServiceTemplateSLAAssociationsForMSP(userId,null,templateId,null);
		ArrayList<Long> accountFilteredAssociationIds = new ArrayList<Long>();
		Iterator iter = dob.getRows("SC_TemplateSLAAssociation");
		while(iter.hasNext()){
		 	Row row = (Row) iter.next();
		 	accountFilteredAssociationIds.add((Long)row.get("ID"));
		}
		return cri.and(new Criteria(Column.getColumn("SC_TemplateSLAAssociation", "ID"),accountFilteredAssociationIds.toArray(), QueryConstants.IN));
	}
}
