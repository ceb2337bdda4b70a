/*
 * Adds account rules to the release helpers. It checks that users given release roles belong to
 * the release's account, or to one of a release template's associated accounts. It reads a
 * release's account through the V3 GET call. It limits entities linked to a release to the base
 * entity's account plus the MSP organization. It also adds an account-name placeholder to
 * notification variables. A single shared instance is reached through getInstance.
 */
package com.calvodex.servicedesk.release.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.project.util.MSPProjectUtil;
import com.calvodex.servicedesk.v3api.utils.APICodes;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSPReleaseUtil extends ReleaseUtil {

    public static final Logger LOGGER = Logger.getLogger(MSPReleaseUtil.class.getName());

    /**
     * The holder class is initialized on the first getInstance call, so JVM class loading creates
     * the instance once without locking.
     */
    private static class InstanceHolder {

        public static final MSPReleaseUtil INSTANCE = new MSPReleaseUtil();
    }

    public static MSPReleaseUtil getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public MSPReleaseUtil() {

    }

    @Override
    public void validateUserForUserType(String userType, JSONObject user, String roleName, JSONObject releaseobj, JSONObject templateJSON) throws Exception {
        boolean isTemplateCase = (templateJSON != null);
        if (!isTemplateCase || "SDRM".equals(userType)) {
            super.validateUserForUserType(userType, user, roleName, releaseobj, templateJSON);
        }
        if (isTemplateCase) {
            if (releaseobj.has("site") && !releaseobj.isNull("site") && ("SGT".equals(userType) || "ST".equals(userType))) {
                super.validateUserForUserType(userType, user, roleName, releaseobj, templateJSON);
            } else { //for other user type, check if at least one of the associated account contains the Role user
                JSONArray tempAccounts = templateJSON.getJSONArray("associated_accounts");
                int len = tempAccounts.length();
                if (len > 0) {
                    Long userID = user.getLong("id");
                    int itr;
                    boolean isAllUserRole = "ALL".equals(userType);
                    for (itr = 0; itr < len; itr++) {
                        JSONObject accountJSON = tempAccounts.getJSONObject(itr);
                        // The first account that accepts the user ends the loop, so the user has
                        // to fit only one account.
                        if (validateRoleUsersWithAccount(isAllUserRole, userID, accountJSON)) {
                            break;
                        }
                    }
                    // itr reaches len only when no account broke out of the loop, so this is where
                    // the user fits no associated account.
                    if (itr == len) { //not compatible for any associated accounts
                        LOGGER.log(Level.SEVERE, "{0} compatiblity failed for userID : {1} for release tempID : {2}", new Object[]{roleName, userID, templateJSON.getLong("id")});
                        throw new SDPAPIException("common.calendar.invalidinputvalue", APICodes.CodeEnum.INVALID_VALUE.getCode(), roleName);
                    }
                }
            }
        } else {
            Long userID = user.getLong("id");
            boolean isAllUserRole = "ALL".equals(userType);
            if (isAllUserRole || "SDRM".equals(userType)) { //for Release SDRM and ALL Role users, we check if the associated account of this release contains the Role user
                // getJSONObject throws if the release has no account object, so such a release
                // fails here with a JSON error instead of the role error.
                if (!validateRoleUsersWithAccount(isAllUserRole, userID, releaseobj.getJSONObject("account"))) {
                    throw new SDPAPIException("common.calendar.invalidinputvalue", APICodes.CodeEnum.INVALID_VALUE.getCode(), roleName);
                }
            }
        }
    }

    /**
     * Passes when the role is ALL and the user is a requester valid for the account, or when the
     * user is a key in that account's technician map. The technician map is fetched with the
     * current user's ID.
     */
    public boolean validateRoleUsersWithAccount(boolean isAllUserRole, Long userID, JSONObject accountJSON) throws Exception {
        Long accountID = accountJSON.getLong("id");
        return (isAllUserRole && MSPProjectUtil.getInstance().validateRequesterAndAccount(userID, accountID, true))
                || AccountUtil.getInstance().getAccountTechs(accountID, ServiceDeskUtil.getInstance().getUserId()).containsKey(userID);
    }

    /**
     * Runs a V3 GET on the release and reads release.account.id from the result. A missing release
     * or account object makes getJSONObject throw.
     */
    public Long getReleaseAccountId(Long releaseId) throws Exception {

        APIResult apiResult = SDPAPIUtil.invokeAPICall("release", releaseId, EntityOperation.GET, null, null, null, null, true, true, false, null, false, null, false).result;
        JSONObject result = apiResult.getResultJSON(EntityOperation.GET);
        LOGGER.log(Level.FINE, "releaseId = {0}, result = {1}", new Object[]{releaseId, result});

        JSONObject releaseJSON = result.getJSONObject("release");
        JSONObject accountJSON = releaseJSON.getJSONObject("account");
        Long releaseAccountId = accountJSON.getLong("id");

        LOGGER.log(Level.INFO, "releaseId = {0}, releaseAccountId = {1}", new Object[]{releaseId, releaseAccountId});
        return releaseAccountId;
    }

    /**
     * If the base entity belongs to the MSP organization, baseCrit comes back unchanged, possibly
     * null. Otherwise the linked entity is limited to accounts {base account, MSP account}.
     * Example: base account 7 and MSP 5 allow only linked records in accounts 7 or 5. Releases
     * filter ReleaseDetails.ACCOUNTID directly. Other entities go through a subquery on the table
     * that holds their account field.
     */
    public Criteria appendReleaseAssociationCriteria(Criteria baseCrit, Entity baseEnt, Entity referEnt, Long entityID) throws Exception {
        Long baseEntityAccountID = MSPDeskUtil.getInstance().getEntityAccountID(baseEnt.getName(), entityID);
        Long mspAccountId = AccountUtil.getInstance().getMSPOrganization();
        if (baseEntityAccountID.equals(mspAccountId)) {
            LOGGER.log(Level.FINE, "baseCrit = " + baseCrit);
            return baseCrit;
        }

        String referEntityName = referEnt.getName();
        Long[] allowedAccountList = new Long[]{baseEntityAccountID, mspAccountId};

        Criteria mspCrit = null;
        if ("release".equals(referEntityName)) {
            mspCrit = new Criteria(Column.getColumn("ReleaseDetails", "ACCOUNTID"), allowedAccountList, QueryConstants.IN);
        } else {
            Field accountField = referEnt.getFieldByName("account");
            String accountFieldTableName = accountField.getTableName();

            Field referEntityIdField = referEnt.getIdentifierField();
            String referIdFieldColumnName = referEntityIdField.getColumnName();

            SelectQuery subQuery = new SelectQueryImpl(Table.getTable(accountFieldTableName));
            subQuery.addSelectColumn(Column.getColumn(accountFieldTableName, referIdFieldColumnName));
            subQuery.setCriteria(new Criteria(Column.getColumn(accountFieldTableName, accountField.getColumnName()), allowedAccountList, QueryConstants.IN));

            LOGGER.log(Level.FINE, "subQuery = " + subQuery);

            DerivedColumn dc = new DerivedColumn(referIdFieldColumnName, subQuery);
            mspCrit = new Criteria(Column.getColumn(referEntityIdField.getTableName(), referIdFieldColumnName), dc, QueryConstants.IN);
        }

        // ANDed only when a base criteria exists, so a null baseCrit yields the account filter
        // alone.
        if (baseCrit != null) {
            mspCrit = baseCrit.and(mspCrit);
        }

        LOGGER.log(Level.FINE, "mspCrit = " + mspCrit);
        return mspCrit;
    }
    
    @Override
    public HashMap<String, String> getReleaseVariables(ResourceBundle bnd, String notificationType, boolean forSubject){
        HashMap<String,String> variableMap =  super.getReleaseVariables(bnd, notificationType, forSubject);
        variableMap.put("${account.name}", bnd.getString("sdp.msp.common.account"));
        return variableMap;
    }

}
