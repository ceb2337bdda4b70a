/*
 * Checks site setup inside customer accounts: whether a site name is already used within an
 * account, and whether a user may create or change a site. isDuplicateSiteName queries
 * AccountSiteMapping joined to SDOrganization, matching a mapping's SITEID to an organisation's
 * ORG_ID. isUserPermittedForSiteCRUD decides from the user's roles and the sites mapped to that
 * user.
 */
package com.calvodex.sdpod.v3api.utils.site;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.Map;
import java.util.logging.Logger;

public class MSPSiteValidationUtil {

    private static MSPSiteValidationUtil mspSiteValidationUtil = null;

    private static Logger logger = Logger.getLogger(MSPSiteValidationUtil.class.getName());

    public static MSPSiteValidationUtil getInstance() throws Exception {
        if (mspSiteValidationUtil == null) {
            mspSiteValidationUtil = new MSPSiteValidationUtil();
        }
        return mspSiteValidationUtil;
    }

    public boolean isDuplicateSiteName(String siteId,String siteName,Long accountId) throws Exception{
        SelectQueryImpl query = new SelectQueryImpl(Table.getTable("AccountSiteMapping"));
        query.addSelectColumn(Column.getColumn("AccountSiteMapping", "*"));
        query.addJoin(new Join("AccountSiteMapping", "SDOrganization", new String[] { "SITEID" },
                new String[] { "ORG_ID" }, Join.INNER_JOIN));
        Criteria crit = new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"), accountId, QueryConstants.EQUAL);
        crit = crit.and(new Criteria(Column.getColumn("SDOrganization", "NAME"), siteName, QueryConstants.EQUAL));
        // When editing, the site's own id is excluded, so keeping a site's current name is not
        // counted as a duplicate. A null or blank siteId skips this filter; any other value must
        // parse as a long.
        if(siteId != null && !"".equals(siteId.trim())){
        	crit = crit.and(Column.getColumn("AccountSiteMapping", "SITEID"), new Long(siteId), QueryConstants.NOT_EQUAL);
        }
        query.setCriteria(crit);
        // A duplicate is reported as soon as at least one matching row exists.
        return !DataAccessUtil.getInstance().get(query).isEmpty();
    }

    /**
     * The checks run in order: SDAdmin role, then the system user, then SDAccountAdmin. Any other
     * user is refused.
     */
    public boolean isUserPermittedForSiteCRUD(String siteId,Long userId,boolean isAdd) throws Exception{
        if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin",userId)){
            return true;
        }else if(ServiceDeskUtil.getInstance().getSystemUser().equals(userId)){
            return true;
        }else if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountAdmin",userId)){
            // Account admins may always add a site. For any other operation, siteId must be
            // numeric and must be a key of the user's site map.
            if(isAdd){
                return true;
            }
            Map userSites = ServiceDeskUtil.getInstance().getUserSites(userId);
            if(userSites.containsKey(Long.valueOf(siteId))){
                return true;
            }
        }
        return false;
    }

}
