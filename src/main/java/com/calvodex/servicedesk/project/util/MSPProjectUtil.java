/*
 * Adds account scoping to the project utilities. Project queries gain a ProjectAccMapping join and
 * account criteria, and the form mapping and select query include the account id. Adds and updates
 * made by requesters first record the requester's account in MSPThreadLocal under key "1".
 * getProjectTitleMapSQL reads that same key to scope listings, and MSPProjectConfigUtil reads it
 * as a fallback account. Validators check that requesters, sites and departments belong to a given
 * account, and the member criteria limit project members to the project's account plus the MSP
 * organization.
 */
package com.calvodex.servicedesk.project.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.project.config.MSPProjectConfigUtil;
import com.calvodex.servicedesk.project.form.MSPProjectForm;
import com.calvodex.servicedesk.project.form.ProjectForm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MSPProjectUtil extends ProjectUtil {
	
	private static MSPProjectUtil mspProjectUtil = null;
	
	private static Logger logger = Logger.getLogger(MSPProjectUtil.class.getName());
	
	/**
	 * Lazily created singleton shared by callers such as MSPProjectConfigUtil.
	 */
	public static synchronized MSPProjectUtil getInstance() throws Exception {
     
		if (mspProjectUtil == null) {
         mspProjectUtil = new MSPProjectUtil();
		}
     return mspProjectUtil;
 }
	
	@Override
    protected SelectQuery getProjectTitleMapSQL(Long projectStatus, HashMap projectToTime, Long endTime, Long startTime) throws Exception{
        SelectQuery sql = super.getProjectTitleMapSQL(projectStatus, projectToTime, endTime, startTime);
        // The account comes from thread-local key "1" and may be null; modifyProjectScopeSQL
        // treats null and "0" as meaning no specific account.
        String accId = (String)MSPThreadLocal.get().get("1");
        modifyProjectScopeSQL(sql,accId);
        return sql;
    }
	
	@Override
    public void updateProjectToDB(DataObject dob,ProjectForm presentForm,SDRequestWrapper request) throws Exception{
		// Runs before the parent save so that a requester's own account is already in thread-local
		// state while the project is written.
		setThreadLocalAccountforRequester();
		super.updateProjectToDB(dob, presentForm, request);	
	}
	
	@Override
    public ProjectForm addProjectToDB(ProjectForm projectForm,SDRequestWrapper request) throws Exception {
		setThreadLocalAccountforRequester();
        return super.addProjectToDB(projectForm, request);
    }
	
	@Override
    public DataObject ignoreNullEntries(DataObject dob,ProjectForm projectForm) throws Exception {
        dob = super.ignoreNullEntries(dob, projectForm);
        // The cast relies on forms being built by getProjectForm, which returns MSPProjectForm;
        // any other ProjectForm subtype raises ClassCastException.
        MSPProjectForm mspprojectForm = (MSPProjectForm)projectForm;
        
        if(mspprojectForm.getAccountId()==null){
            // With no account chosen, the null criteria selects every ProjectAccMapping row in the
            // data object for deletion.
            dob.deleteRows("ProjectAccMapping", null);
        }
        
        return dob; 
    }
	
	/**
	 * Affects only requesters: for them, the entry under key "1" is overwritten with their account
	 * id as a string, replacing whatever account was there before.
	 */
	private void setThreadLocalAccountforRequester() throws Exception{
		Long loggedInUserId = ServiceDeskUtil.getInstance().getUserId();
		if(UserAdminUtil.getInstance().isRequester(loggedInUserId)){
			
			HashMap map = MSPThreadLocal.get();
			Long accId = AccountUtil.getInstance().getRequesterAccount(loggedInUserId);
			map.put("1",Long.toString(accId));
            MSPThreadLocal.set(map);
		}
	}
	
	/**
	 * Scopes a project query by account and keeps any criteria the query already has by ANDing
	 * onto it. The inner join is added only when ProjectAccMapping is not already in the table
	 * list, and it drops projects that have no mapping row. A technician with a specific account
	 * sees only that account's projects. A user without view-all permission sees projects outside
	 * inactive accounts that either list them as a member or belong to one of their accounts. A
	 * user with view-all permission gets the join but no extra criteria.
	 */
	public void modifyProjectScopeSQL(SelectQuery sql, String accId) throws Exception {
        Criteria crit = sql.getCriteria();
        ArrayList tableList = (ArrayList)sql.getTableList();
        if(!tableList.contains(Table.getTable("ProjectAccMapping"))){
            sql.addJoin(new Join("ProjectDetails", "ProjectAccMapping",
                            new String[]{"PROJECTID"},new String[]{"PROJECTID"},Join.INNER_JOIN));
        }
        
	 
		// Example: a technician with accId "12" gets ACCOUNTID = 12, while a technician with accId
		// "0" falls through to the permission branch.
		if(ServiceDeskUtil.getInstance().isTechnician() && accId!=null && !"0".equals(accId)){
			if(crit!=null){
	            crit = crit.and(new Criteria(Column.getColumn("ProjectAccMapping","ACCOUNTID"),new Long(accId),QueryConstants.EQUAL));
	         }else{
	            crit = new Criteria(Column.getColumn("ProjectAccMapping","ACCOUNTID"),new Long(accId),QueryConstants.EQUAL);
	         }
		}else if(!MSPProjectPermissionUtil.getInstance().checkAccessForViewAllProjects()){
			
            List inactiveAccounts = AccountUtil.getInstance().getInActiveAccountList();
            // The inactive-account exclusion is skipped when the list is null or empty.
            if(inactiveAccounts!=null && !inactiveAccounts.isEmpty()){
                if(crit!=null){
                    crit = crit.and(new Criteria(Column.getColumn("ProjectAccMapping","ACCOUNTID"),inactiveAccounts.toArray(),QueryConstants.NOT_IN));
                }else{
                    crit = new Criteria(Column.getColumn("ProjectAccMapping","ACCOUNTID"),inactiveAccounts.toArray(),QueryConstants.NOT_IN);
                }
            }
            // Collects the ids of projects in which the current user is a member.
            Vector vect = DBUtilities.getInstance().getResultVector("ProjectMembers" ,new Criteria(Column.getColumn("ProjectMembers" ,"USERID"), ServiceDeskUtil.getInstance().getUserId(), QueryConstants.EQUAL),"PROJECTID");
            Criteria crit1 = new Criteria(Column.getColumn("ProjectDetails","PROJECTID"), vect.toArray(), QueryConstants.IN);
            // Being a member of the project or owning its account is enough, so the two tests are
            // ORed before being ANDed with the rest.
            crit1 = crit1.or(new Criteria(Column.getColumn("ProjectAccMapping","ACCOUNTID"), AccountUtil.getInstance().getUserAccounts(ServiceDeskUtil.getInstance().getUserId()).toArray(), QueryConstants.IN));
            if (crit != null) {
                crit = crit.and(crit1);
            } else {
                crit = crit1;
            }
                
	    } 
        // Criteria is set back even when unchanged, which happens for view-all users.
        sql.setCriteria(crit);
    }
	
	/**
	 * Maps project ids to account ids with one IN query. Projects without a mapping row are absent
	 * from the map, so get returns null for them. If a project has several rows, the last one read
	 * wins.
	 */
	public HashMap<Long, Long> getProjectAccountDMap(Long[] projectIDArr) throws Exception {
		HashMap<Long, Long> projectAccountIdMap = new HashMap<Long, Long>();
		Long projectId = null;
		Long accountId = null;
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ProjectAccMapping"));
		sql.addSelectColumn(new Column("ProjectAccMapping", "PROJECTID"));
		sql.addSelectColumn(new Column("ProjectAccMapping", "ACCOUNTID"));
		sql.setCriteria(new Criteria(Column.getColumn("ProjectAccMapping", "PROJECTID"),projectIDArr, QueryConstants.IN));
		DataObject projectDO = DataAccessUtil.getInstance().get(sql);
		if (projectDO != null) {
			Iterator projRowItr = projectDO.getRows("ProjectAccMapping");
			while (projRowItr.hasNext()) {
				Row projRow = (Row) projRowItr.next();
				projectId = (Long) projRow.get("PROJECTID");
				accountId = (Long) projRow.get("ACCOUNTID");
				projectAccountIdMap.put(projectId, accountId);

			}
		}
		return projectAccountIdMap;
		
	}
	
	
	
	@Override
	public Hashtable getProjectDBTOJForm() throws Exception {
		Hashtable dbToJForm = super.getProjectDBTOJForm();
		
		// Adds the account column to the column-to-form-field table built by the parent, under the
		// form name AccountId.
		dbToJForm.put("ProjectAccMapping:ACCOUNTID", "AccountId");
		return dbToJForm;
	}
	
	@Override
	public SelectQueryImpl getProjectSelectQuery() throws Exception {
		SelectQueryImpl projectDetailsQuery =  super.getProjectSelectQuery();
		// A left join keeps projects that have no account mapping, whose mapping columns then come
		// back empty.
		projectDetailsQuery.addJoin(new Join("ProjectDetails", "ProjectAccMapping",new String[]{"PROJECTID"},new String[]{"PROJECTID"},Join.LEFT_JOIN));
		projectDetailsQuery.addSelectColumn(Column.getColumn("ProjectAccMapping","*"));
		return projectDetailsQuery;
		
	}
	
	/**
	 * Supplies the MSP form type, which the cast in ignoreNullEntries depends on.
	 */
	public ProjectForm getProjectForm(){
		logger.log(Level.INFO,"MSPPrjectForm");
		return new MSPProjectForm();
	}
	
	/**
	 * Shorthand for the full check with both extra flags false, so only the requester's own
	 * account matches.
	 */
	public boolean validateRequesterAndAccount(Long requesterID, Long accountID) throws Exception{
		return validateRequesterAndAccount(requesterID, accountID, false);
	}
	
	public boolean validateRequesterAndAccount(Long requesterID, Long accountID, boolean includeAccountTechs) throws Exception {
		return validateRequesterAndAccount(requesterID, accountID, includeAccountTechs, false);
	}
	
	/**
	 * Returns false if either id is null. It is true when the requester's account equals
	 * accountID. With allow_All_MSP_Users it is also true for any requester in the MSP
	 * organization. With includeAccountTechs it is also true for a requester listed among the
	 * account's technicians as seen by the current user. The tests run in that order and stop at
	 * the first match.
	 */
	public boolean validateRequesterAndAccount(Long requesterID, Long accountID, boolean includeAccountTechs, boolean allow_All_MSP_Users) throws Exception {
		boolean isValid = false;
		if (requesterID != null && accountID != null) {
			Long requesterAccount = AccountUtil.getInstance().getRequesterAccount(requesterID);
			
			if (accountID.equals(requesterAccount)) {
				isValid = true;
			} else if (allow_All_MSP_Users && AccountUtil.getInstance().getMSPOrganization().equals(requesterAccount)) {
				isValid = true;
			} else if (includeAccountTechs && AccountUtil.getInstance().getAccountTechs(accountID, ServiceDeskUtil.getInstance().getUserId()).containsKey(requesterID)) {
				isValid = true;
			}
		}
		return isValid;
	}
	
	public boolean validateAccountAndSite(Long siteID, Long accountID) throws Exception {
		boolean isValid = false;
		if (siteID != null && accountID != null) {

			// A site is valid only if its own account equals accountID; null ids give false.
			Long siteAccountID = AccountUtil.getInstance().getAccountForSite(siteID);
			if (accountID.equals(siteAccountID)) {
				isValid = true;
			}
		}
		return isValid;
	}

	public boolean validateAccountAndDepartment(Long deptID, Long accountID) throws Exception {
		boolean isValid = false;
		if (deptID != null && accountID != null) {
			List accountDeptList = MSPDeskUtil.getInstance().getDepartmentIDsForAccounts(new Long[] {accountID});
			// Membership is tested with List.contains, so deptID must equal a listed element by
			// equals.
			if (accountDeptList.contains(deptID)) {
				isValid = true;
			}
		}
		return isValid;
	}
	
	/**
	 * Finds a department by exact name among the account's departments and returns the first
	 * match's id, or null if none matches.
	 */
	public Long getDeptIDWithAccountIDandDeptName(Long accountID, String deptName) throws Exception {
		Long deptID = null;
		
		DataObject accDeptDO = MSPDeskUtil.getInstance().getDepartmentsForAccountsDO(new Long[] {accountID});
		
		Iterator itr = accDeptDO.getRows("DepartmentDefinition", new Criteria(Column.getColumn("DepartmentDefinition", "DEPTNAME"), deptName, QueryConstants.EQUAL));
		if (itr.hasNext()) {
			Row deptRow = (Row) itr.next();
			deptID = (Long)deptRow.get("DEPTID");
		}
		
		return deptID;
	}
	
	/**
	 * Project members must come from the project's account, and for a project outside the MSP
	 * organization also from the MSP organization. Example: project account 7 with MSP 1 gives
	 * ACCOUNTID = 7 OR ACCOUNTID = 1, while a project of account 1 gives ACCOUNTID = 1 only.
	 */
	public Criteria getProjectMemberCriteria(Long projectId)throws Exception{
        Long projectAccountID = MSPProjectConfigUtil.getInstance().getProjectAccountID(projectId);
        Criteria accountCri = new Criteria(Column.getColumn("RequesterAccountMapping", "ACCOUNTID"), projectAccountID, QueryConstants.EQUAL);
        Long mspAccountID = AccountUtil.getInstance().getMSPOrganization();
        if(!mspAccountID.equals(projectAccountID)){
            accountCri = accountCri.or(new Criteria(Column.getColumn("RequesterAccountMapping", "ACCOUNTID"), mspAccountID, QueryConstants.EQUAL));
        }
        return accountCri;
    }
	
	public Criteria getAllowedProjectMembersCriteria(Long projectID) throws Exception{
        Criteria accountCri = getProjectMemberCriteria(projectID);
        SelectQuery subQuery = new SelectQueryImpl(Table.getTable("RequesterAccountMapping"));
        subQuery.addSelectColumn(Column.getColumn("RequesterAccountMapping", "USERID"));
        subQuery.setCriteria(accountCri);
        // Wraps the account criteria as a subquery, so that SDUser.USERID must be among the
        // RequesterAccountMapping user ids that match it.
        return  new Criteria(Column.getColumn("SDUser", "USERID"), new DerivedColumn("USERID", subQuery), QueryConstants.IN);
    }
	
	public boolean isUserAllowedForSite(Long siteID) throws Exception {
		// Uses the user from the API context rather than getUserId, and is true only when the site
		// id is a key in that user's permitted-sites map.
		Map userPermittedSites = ServiceDeskUtil.getInstance().getUserSites(ServiceDeskUtil.getInstance().getUserIdFromAPIContext());
		return userPermittedSites.containsKey(siteID);
	}
	
}
