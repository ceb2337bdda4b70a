/*
 * Works out which account a project belongs to, and from that account derives site lists,
 * association links and member-query criteria. Each account lookup goes through
 * MSPProjectUtil.getProjectAccountDMap. For technicians, a project with no id or no mapping falls
 * back to the account held in MSPThreadLocal under key "1". A single shared instance is handed out
 * by getInstance.
 */
package com.calvodex.servicedesk.project.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.servicedesk.util.MSPProjectConfigUtilStub;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.calvodex.servicedesk.project.util.MSPProjectUtil;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

public class MSPProjectConfigUtil extends ProjectConfigUtil implements MSPProjectConfigUtilStub {

    /**
     * Lazily created singleton; the synchronized getInstance is the only writer.
     */
    protected static MSPProjectConfigUtil mspProjectConfigUtil = null;
    private static Logger logger = Logger.getLogger(MSPProjectConfigUtil.class.getName());
	private static XSSEncoder xssEncoder = null;
	
	
    public static synchronized MSPProjectConfigUtil getInstance() {
        if (mspProjectConfigUtil == null) {
            mspProjectConfigUtil = new MSPProjectConfigUtil();
        }
        xssEncoder = XSSEncoder.getInstance();
        return mspProjectConfigUtil;
    }
	
	/**
	 * Adds the requester's own account sites to the caller's map when the project is new (null
	 * id), has no mapping, or is mapped to that same account. A project of another account leaves
	 * the map untouched. Example: user account 5 and project account 7 add nothing; project
	 * account 5 adds the sites of account 5.
	 */
	public void getAllSitesForRequesters(Map sites,Long projectId,Long userId) throws Exception {
		
		Long userAccountID = AccountUtil.getInstance().getRequesterAccount(userId);
		Long projectAccountID = null;
		
		if(projectId!=null) {
			
			projectAccountID = getProjectAccountID(projectId);
		}
		
		// The null check means a requester with no account never counts as owning a mapped
		// project.
		boolean isOwnAccountProject = userAccountID != null && userAccountID.equals(projectAccountID);
		
		if(projectAccountID==null || isOwnAccountProject) {
			
		sites.putAll(AccountUtil.getInstance().getSitesForAccount(userAccountID));	
		}
	}
	
	
	 public Map getSitesForTechnicians(Long projectId,Long userId) throws Exception {
		 
		Long projectAccountID=null;
		if(projectId!=null) {
			projectAccountID = getProjectAccountID(projectId);
		}
		
		// A new or unmapped project takes the account chosen on the add-project page, which is
		// read from thread-local state.
		if(projectAccountID==null) {
			projectAccountID = getThreadLocalAccountinAddProject();
		}
		
		return AccountUtil.getInstance().getSitesForAccount(projectAccountID,userId);
	}
	
	 /**
	  * Returns null for a null id or for a project without a ProjectAccMapping row, because the
	  * map has no entry for it.
	  */
	 public Long getProjectAccountID(Long projectId) throws Exception {
		 Long accountID=null;
		 if(projectId!=null) {
		 accountID = MSPProjectUtil.getInstance().getProjectAccountDMap(new Long[]{projectId}).get(projectId);
		 }
		 return accountID; 
	 }
	 
	 public Long getThreadLocalAccountinAddProject() throws Exception {
		// If nothing is stored under key "1", the null string makes Long.valueOf throw
		// NumberFormatException.
		return Long.valueOf((String)MSPThreadLocal.get().get("1"));
	}
	 
	 /**
	  * Builds a map whose canShowCreateAssociations flag tells whether association links may be
	  * offered. When the flag is true, the map also gets two URL fragments naming the account to
	  * persist. That account is the project's account if the user may access it, otherwise the MSP
	  * organization's, otherwise the user's first account. Example: if project account 7 is not
	  * accessible but the MSP account is, both fragments carry the MSP id.
	  */
	 public HashMap<String, Object> getProjectAssociationDetailsMap(Long projectid) throws Exception{
			HashMap<String, Object> projectAssociationDetailsMap = new HashMap<String, Object>(3);
	     
			AccountUtil accountUtil = AccountUtil.getInstance();
	        Long projectAccountID = getProjectAccountID(projectid);
	        Long mspAccountID = accountUtil.getMSPOrganization();
	        
	        boolean canShowCreateAssociations = false;
	        boolean isProjectAccountAccessible = false;
	        
	        boolean isMSPAccountAccessible = accountUtil.isUserPermittedForAccount(mspAccountID, null, false);
	        
	        // In this branch isProjectAccountAccessible stays false, so the persisted account
	        // below is the MSP id when the user may access it, otherwise the user's first account.
	        if (mspAccountID.equals(projectAccountID)) {
	            //Projects of the MSP organization always allow creating associations
	            canShowCreateAssociations = true;
	        
			} else {
				isProjectAccountAccessible = accountUtil.isUserPermittedForAccount(projectAccountID, null, false);
				canShowCreateAssociations = isProjectAccountAccessible || isMSPAccountAccessible;
			}
	        projectAssociationDetailsMap.put("canShowCreateAssociations", canShowCreateAssociations);
	        
	        if (canShowCreateAssociations) {
	            Long newChangePersistAccountID = null;
	            if (isProjectAccountAccessible) {
	                newChangePersistAccountID = projectAccountID;
	            } else if (isMSPAccountAccessible) {
	                newChangePersistAccountID = mspAccountID;
	            } else {
	                newChangePersistAccountID = accountUtil.getUserAccounts().get(0);
	            }
	            projectAssociationDetailsMap.put("newChangeURLPersistentAccount", "&persistentAccountId="+newChangePersistAccountID+"&persistAccountID=false");
	            projectAssociationDetailsMap.put("existingRequestsURLPersistentAccount", "&WF_PROJECTREQUEST_ACCOUNTID="+newChangePersistAccountID);
	        }
	        return projectAssociationDetailsMap;
	    }
	 
	    /**
	     * Left-joins the requester-account mapping onto the base user query and narrows the
	     * project-role criteria to users of the project's account. For a project outside the MSP
	     * organization, users who have a PortalTechnicians row also qualify. The left joins keep
	     * users who lack a mapping row, so the OR can still match them.
	     */
	    public Criteria handleBaseSQLAndProjectroleCriteriaForMSP(SelectQuery baseSQL, Criteria projRoleCri, Long projectId) throws Exception {
	        baseSQL.addJoin(new Join("AaaUser", "RequesterAccountMapping", new String[] {"USER_ID"}, new String[] {"USERID"}, Join.LEFT_JOIN));
	        Long projectAccountID = getProjectAccountID(projectId);
	        Criteria accountCri = new Criteria(Column.getColumn("RequesterAccountMapping", "ACCOUNTID"), projectAccountID, QueryConstants.EQUAL);
	        if (!AccountUtil.getInstance().getMSPOrganization().equals(projectAccountID)) {
	            baseSQL.addJoin(new Join("AaaUser", "PortalTechnicians", new String[] {"USER_ID"}, new String[] {"USERID"}, Join.LEFT_JOIN));
	            // Matches users for whom the left join found a PortalTechnicians entry, meaning
	            // the ID is not null.
	            Criteria techCriteria = new Criteria(Column.getColumn("PortalTechnicians", "ID"), null, QueryConstants.NOT_EQUAL);
	            accountCri = accountCri.or(techCriteria);
	        }
	        return projRoleCri.and(accountCri);
	    }
}
