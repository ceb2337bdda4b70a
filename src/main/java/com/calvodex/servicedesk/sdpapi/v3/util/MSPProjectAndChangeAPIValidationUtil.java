/*
 * Checks and fills in the account, site, template, user, category, CI and asset references of v3
 * API request beans for changes, projects, releases and problems, and limits template queries by
 * account. validateAndGetEntityAccountID settles the account in one of three ways: from the given
 * account object, from the old bean on update, or through getAccountFromSite. getAccountFromSite
 * finds a site from the site, department or requester field and maps that site to its account. Ids
 * resolved from names are written back into the bean, so later steps read ids. The template
 * helpers set or clear the all-accounts mapping and build IN-subquery criteria over a template
 * table left-joined to its account mapping table.
 */
package com.calvodex.servicedesk.sdpapi.v3.util;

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
import com.adventnet.servicedesk.cmdb.util.MSPCMDBUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.servicedesk.project.util.MSPProjectUtil;
import com.calvodex.servicedesk.project_template.util.MSPProjectTemplateUtil;
import com.calvodex.servicedesk.v3api.utils.APICodes;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSPProjectAndChangeAPIValidationUtil {

    /**
     * Created on the first getInstance call. The class holds no other state, so callers share this
     * one object.
     */
    private static MSPProjectAndChangeAPIValidationUtil mspProjChgUtil = null;

    /**
     * Entity codes passed as "entity" to the methods below. They choose the message keys and the
     * site-inference rules.
     */
    public static final int CHANGE_V3_API = 1;
    public static final int PROJECT_V3_API = 2;
    public static final int RELEASE_V3_API = 3;
    public static final int PROBLEM_V3_API = 4;
    /**
     * Key of the boolean flag that is read from template input and written into template beans. An
     * empty account mapping is what stands for "all accounts".
     */
    public static final String IS_ALL_ACCOUNTS = "all_accounts";
    /**
     * Field name that modifyCriteriaForField reacts to and that validateForDefaultTemplate reads
     * as an array from the bean.
     */
    public static final String ASSOCIATED_ACCOUNTS = "associated_accounts";

    public static MSPProjectAndChangeAPIValidationUtil getInstance(){
        if(mspProjChgUtil == null){
            mspProjChgUtil = new MSPProjectAndChangeAPIValidationUtil();
        }
        return mspProjChgUtil;
    }

    /**
     * Returns true when the key is absent or holds JSON null. Any other value, including 0 or
     * false, counts as user-given.
     */
    public boolean isValueNotUserGivenOrNull(String fieldName, EntityBeanObject bean) {
        Object fieldValue = bean.opt(fieldName);
        return fieldValue == null || JSONObject.NULL.equals(fieldValue);
    }

    /**
     * Resolves the account for an add or update call. On update the account can only be restated,
     * never changed. On add an explicit account must belong to the caller; without one, the
     * account is derived from the site.
     */
    public Long validateAndGetEntityAccountID(int entity, EntityBeanObject oldBean, EntityBeanObject newBean, boolean isUpdateCall) throws Exception {
        Long accountID = null;
        Long oldAccountID = null;
        if(isUpdateCall){
            // On update the old bean must hold an account object with an id; otherwise
            // optJSONObject yields null and this line throws.
            oldAccountID = oldBean.optJSONObject("account").getLong("id");
        }
        JSONObject accountJSON = newBean.optJSONObject("account");
        boolean isAccountUserGiven = newBean.has("account");
        // A key given with an explicit null counts as given but not non-null, so accountID stays
        // null in that case.
        boolean isAccountNotNull = isAccountUserGiven && !JSONObject.NULL.equals(accountJSON);

        // Add calls with no account or a null account skip these checks and go to site inference.
        // For example, an add with {"account":{"id":5}} resolves 5 and then requires 5 to be among
        // the caller's accounts.
        if(isUpdateCall || (isAccountUserGiven && isAccountNotNull)) {
            if(isAccountUserGiven) {
                if(isAccountNotNull) {
                    accountID = validateAndGetAccountID(accountJSON);
                }
                // On update the account is not checked against the caller's accounts here; it only
                // has to equal the stored one.
                if(!isUpdateCall && !AccountUtil.getInstance().getUserAccounts().contains(accountID)) { // For Add Calls
                    throw new SDPAPIException("common.calendar.invalidinputvalue", APICodes.CodeEnum.INVALID_VALUE.getCode(), "account");
                }
                // An update that gives account as null leaves accountID null, so equals fails and
                // the update is refused like any other account change.
                if(isUpdateCall && !oldAccountID.equals(accountID)) { // For Update Calls
                    String accountUpdateNotAllowed;
                    // The entity code picks the message key. Unknown codes fall back to the
                    // generic invalid-value key.
                    if(PROJECT_V3_API == entity){
                        accountUpdateNotAllowed = "sdp.api.v3.validation.project.account.update.invalid";
                    } else if(CHANGE_V3_API == entity){
                        accountUpdateNotAllowed = "sdp.api.v3.validation.change.account.update.invalid";
                    } else if (RELEASE_V3_API == entity) {
                        accountUpdateNotAllowed = "sdp.api.v3.validation.release.account.update.invalid";
                    }  else if (PROBLEM_V3_API == entity) {
                        accountUpdateNotAllowed = "sdp.api.v3.validation.problem.account.update.invalid";
                    } else {
                        accountUpdateNotAllowed = "common.calendar.invalidinputvalue";
                    }
                    throw new SDPAPIException(accountUpdateNotAllowed, APICodes.CodeEnum.INVALID_VALUE.getCode(), "account");
                }
            } else {
                // Update call without account keeps the existing account
                accountID = oldAccountID;
            }
        } else {
            // When no account is given, infer the account from the site
            accountID = getAccountFromSite(entity, newBean);
        }
        return accountID;
    }

    /**
     * The id takes precedence over the name. An id must map to an existing account name, and a
     * name must map to an account id. JSON with neither key leaves accountID null, and the null
     * check below rejects it.
     */
    public Long validateAndGetAccountID(JSONObject accountJSON) throws Exception {
        Long accountID = null;
        if (accountJSON.has("id")) {
            accountID = accountJSON.getLong("id");
            if(AccountUtil.getInstance().getAccountName(accountID) == null){
                throw new SDPAPIException("common.calendar.invalidinputvalue", APICodes.CodeEnum.INVALID_VALUE.getCode(), "account");
            }
        } else if(accountJSON.has("name")) {
            accountID = AccountUtil.getInstance().getMSPAccountId(accountJSON.getString("name"));
        }
        if(accountID == null) {
            throw new SDPAPIException("common.calendar.invalidinputvalue", APICodes.CodeEnum.INVALID_VALUE.getCode(), "account");
        }
        return accountID;
    }

    /**
     * Resolves the site inside an already known account and returns its id. On add, a missing site
     * falls back to the account's default site. On update, clearing the site is refused.
     */
    public Long validateAccountAndSite(EntityBeanObject newBean, Long accountID, boolean isUpdateCall) throws Exception {
        Long siteID = null;
        JSONObject siteJSON = newBean.optJSONObject("site");
        
        // An absent site and an explicit JSON null site are handled the same way.
        if(siteJSON == null || JSONObject.NULL.equals(siteJSON)){
            if(isUpdateCall){
                throw new SDPAPIException("Setting Site to null is restricted", APICodes.CodeEnum.INVALID_VALUE.getCode(), "site");
            }
            return setDefaultSiteForEntity(newBean, accountID);
        } else {
            // A site given by id must belong to the account. A site given by name is looked up
            // within the account, so the lookup itself limits the result to that account.
            if (siteJSON.has("id")) {
                siteID = siteJSON.getLong("id");
                if (!MSPProjectUtil.getInstance().validateAccountAndSite(siteID, accountID)) {
                    throw new SDPAPIException("sdp.api.v3.validation.account.site.invalid", APICodes.CodeEnum.INVALID_VALUE.getCode(), "site");
                }
            } else if (siteJSON.has("name")) {
                siteID = AccountUtil.getInstance().getSiteId(accountID, siteJSON.getString("name"));
                // The resolved id is written back so later steps that read the bean's site find an
                // id rather than only a name.
                siteJSON.put("id", siteID);
                newBean.put("site", siteJSON);
            }
            // This is reached with null when the name lookup finds nothing, or when the site JSON
            // has neither id nor name.
            if (siteID == null) {
                throw new SDPAPIException("common.calendar.invalidinputvalue", APICodes.CodeEnum.INVALID_VALUE.getCode(), "site");
            }
            return siteID;
        }
    }

    /**
     * Looks up the account's default site and stores it in the bean as a site reference object
     * built by getTempObject. Returns the same id.
     */
    public Long setDefaultSiteForEntity(EntityBeanObject newBean, Long accountID) throws Exception {
        Long defaultSiteID = AccountUtil.getInstance().getDefaultSiteForAccount(accountID);
        newBean.put("site", EntityBeanUtil.getTempObject("site", defaultSiteID));

        return defaultSiteID;
    }

    /**
     * Derives a site from the requester-type field named by the caller. The requester is resolved
     * by id or by name, and a found name is written back as an id. If a site exists, the caller
     * must be allowed on it, and it replaces the bean's site. Returns null when the field is
     * absent or has neither id nor name, so the caller can fail or try something else.
     */
    public Long getSiteFromRequester(EntityBeanObject newBean, String requesterFieldName) throws Exception {
        JSONObject requesterJSON = newBean.optJSONObject(requesterFieldName);
        if(requesterJSON != null && !JSONObject.NULL.equals(requesterJSON)){
            Long requesterID = null;
            if(requesterJSON.has("id")){
                requesterID = requesterJSON.getLong("id");
            } else if(requesterJSON.has("name")){
                requesterID = ServiceDeskUtil.getInstance().getUserIdForName(requesterJSON.getString("name"));
                if(requesterID != null){
                    requesterJSON.put("id", requesterID);
                    newBean.put(requesterFieldName, requesterJSON);
                }
            } else {
                return null;
            }
            Long siteID = ServiceDeskUtil.getInstance().getRequesterSite(requesterID);
            if(siteID != null) {
                if(!MSPProjectUtil.getInstance().isUserAllowedForSite(siteID)){
                    throw new SDPAPIException("common.calendar.invalidinputvalue", APICodes.CodeEnum.INVALID_VALUE.getCode(), requesterFieldName);
                }
                newBean.put("site", EntityBeanUtil.getTempObject("site", siteID));
            }
            return siteID;
        }
        return null;
    }
    /**
     * Same scheme as getSiteFromRequester, but with the department. A site found through the
     * department must be allowed for the caller and is stored as the bean's site; null means no
     * department or no site for it.
     */
    public Long getSiteFromDepartment(EntityBeanObject newBean) throws Exception{
        JSONObject deptJSON = newBean.optJSONObject("department");
        if(deptJSON != null && !JSONObject.NULL.equals(deptJSON)){
            Long deptID = null;
            if(deptJSON.has("id")){
                deptID = deptJSON.getLong("id");
            } else if(deptJSON.has("name")){
                deptID = MSPDeskUtil.getInstance().getDeptIDfromDeptName(deptJSON.getString("name"));
                if(deptID != null){
                    deptJSON.put("id", deptID);
                    newBean.put("department", deptJSON);
                }
            } else {
                return null;
            }
            Long siteID = DBUtilities.getInstance().getSiteOfDepartment(deptID);
            if(siteID != null) {
                if(!MSPProjectUtil.getInstance().isUserAllowedForSite(siteID)){
                    throw new SDPAPIException("common.calendar.invalidinputvalue", APICodes.CodeEnum.INVALID_VALUE.getCode(), "department");
                }
                newBean.put("site", EntityBeanUtil.getTempObject("site", siteID));
            }
            return siteID;
        }
        return null;
    }

    /**
     * Finds the site first and then the account for that site, and stores both in the bean. If a
     * site is given, it is used, and the caller must be allowed on it. Otherwise projects try the
     * department and then "requester"; changes use "change_requester"; problems and unknown codes
     * use "reported_by". Releases have no fallback, so a release without a site is rejected.
     * Example: a change with no site and change_requester {"id":7} takes user 7's site, say 3, and
     * returns the account of site 3.
     */
    public Long getAccountFromSite(int entity, EntityBeanObject newBean) throws Exception {
        Long accountID = null;
        Long siteID = null;
        JSONObject siteJSON = newBean.optJSONObject("site");
        if (siteJSON != null && !JSONObject.NULL.equals(siteJSON)) {
            if(siteJSON.has("id")) {
                siteID = siteJSON.getLong("id");
            }else if (siteJSON.has("name")) {
                // A name is looked up across all sites here, not within an account, because the
                // account is not yet known.
                siteID = ServiceDeskUtil.getInstance().getSiteId(siteJSON.getString("name"));
                siteJSON.put("id", siteID);
                newBean.put("site", siteJSON);
            }
            if(siteID != null){
                if(!MSPProjectUtil.getInstance().isUserAllowedForSite(siteID)){
                    throw new SDPAPIException("common.calendar.invalidinputvalue", APICodes.CodeEnum.INVALID_VALUE.getCode(), "site");
                }
            }
        } else {
            boolean isProjectV3API = entity == PROJECT_V3_API;
            // For projects, infer the site from the department
            if(isProjectV3API){
                siteID = getSiteFromDepartment(newBean);
            }
            // Otherwise try to infer the site via the requester
            if (siteID == null && RELEASE_V3_API != entity) {
                String requesterFieldName = isProjectV3API?"requester":(entity == CHANGE_V3_API ? "change_requester":"reported_by");
                siteID = getSiteFromRequester(newBean, requesterFieldName);
            }
        }
        // Reached when no source produced a site, including a site JSON that has neither id nor
        // name.
        if(siteID == null){
            throw new SDPAPIException("sdp.api.security.exception.value.notpresent", APICodes.CodeEnum.INVALID_VALUE.getCode(), "site");
        }
        newBean.put("site", EntityBeanUtil.getTempObject("site", siteID));
        // A site id that maps to no account is rejected below, which also covers site ids that do
        // not resolve.
        accountID = AccountUtil.getInstance().getAccountForSite(siteID);
        if(accountID == null) {
            throw new SDPAPIException("common.calendar.invalidinputvalue", APICodes.CodeEnum.INVALID_VALUE.getCode(), "site");
        }
        newBean.put("account", EntityBeanUtil.getTempObject("account", accountID));
        return accountID;
    }

    /**
     * A null category passes. Otherwise the category id must be associated with the account.
     */
    public void validateCategoryAndAccount(EntityBeanObject categoryJSON, Long accountID) throws Exception {
        if(categoryJSON != null && !AccountUtil.getInstance().checkCategoryAccountAssociation(accountID, categoryJSON.getId())) {
            throw new SDPAPIException("common.calendar.invalidinputvalue", APICodes.CodeEnum.INVALID_VALUE.getCode(), "category");
        }
    }

    /**
     * Each element's "id" must belong to the account. optLong gives 0 when the key is missing. The
     * first mismatch throws with field "assets", even though the input is CIs. A null array
     * passes, but a non-empty array needs a non-null accountID.
     */
    public void validateCIsVsAccount(JSONArray ciArr, Long accountID) throws Exception {
        if(ciArr == null) {
            return;
        }
        int ciArrLen = ciArr.length();
        for (int i=0; i<ciArrLen; i++){
            Long assetCIID=ciArr.getJSONObject(i).optLong("id");
            if(!accountID.equals(MSPCMDBUtil.getInstance().getCIAccountId(assetCIID))) {
                throw new SDPAPIException("common.calendar.invalidinputvalue", APICodes.CodeEnum.INVALID_VALUE.getCode(), "assets");
            }
        }
    }

    /**
     * Same per-element check as validateCIsVsAccount, using the asset's account instead of the
     * CI's account.
     */
    public void validateAssetsVsAccount(JSONArray assetArr, Long accountID) throws Exception {
        if(assetArr == null) {
            return;
        }
        int assetArrLen = assetArr.length();
        for (int i=0; i<assetArrLen; i++){
            Long assetCIID=assetArr.getJSONObject(i).optLong("id");
            if(!accountID.equals(MSPDeskUtil.getInstance().getAssetAccountID(assetCIID))) {
                throw new SDPAPIException("common.calendar.invalidinputvalue", APICodes.CodeEnum.INVALID_VALUE.getCode(), "assets");
            }
        }
    }

    /**
     * A null template passes. A template without an id is resolved through the entity's allowed
     * values for its "template" field, and the id is stored back into the bean. The template's
     * account list must then be empty or contain the account. Example: mapped to [4, 9] with
     * account 5 is rejected; mapped to [] is accepted.
     */
    public void validateAccountAndTemplate(Long accountID, EntityBeanObject templateJSON, Entity entity) throws Exception {
        if(templateJSON != null && !JSONObject.NULL.equals(templateJSON)) {

            Long templateID = templateJSON.getId();
            if(templateID == null){
                templateID =  APIFrameworkUtil.checkAllowedValueAndGetId(entity, EntityFields.getFieldByName(entity, "template"), APIContext.getAPIRequest().entityId, templateJSON, null);
                templateJSON.setId(templateID);
            }

            List<Long> tempAccsList = MSPProjectTemplateUtil.getInstance().getAccountsForTemplate(templateID, entity.getName().toUpperCase());
            // If template is enabled for all accounts list will be empty. Else only for the associated accounts
            if(tempAccsList.size() > 0 && !tempAccsList.contains(accountID)){
                throw new SDPAPIException("sdp.api.v3.validation.account.template.invalid", APICodes.CodeEnum.INVALID_VALUE.getCode(), "template");
            }
        }
    }

    /**
     * Resolves the user's id the same way as the template, using the given field name. The two
     * flags go straight to the requester/account check. Failure throws with only a code and the
     * field name, without a message key.
     */
    public void validateAccountAndUser(Long accountID, EntityBeanObject userJSON, String fieldName, Entity entity, boolean includeAccountTechs, boolean allowMSPUsers) throws Exception {
        if(userJSON != null && !JSONObject.NULL.equals(userJSON)) {

            Long userID = userJSON.getId();
            if(userID == null){
                userID = APIFrameworkUtil.checkAllowedValueAndGetId(entity, EntityFields.getFieldByName(entity, fieldName), APIContext.getAPIRequest().entityId, userJSON, null);
                userJSON.setId(userID);
            }

            if(!MSPProjectUtil.getInstance().validateRequesterAndAccount(userID, accountID, includeAccountTechs, allowMSPUsers)) {
                throw new SDPAPIException(APICodes.CodeEnum.INVALID_VALUE.getCode(), fieldName);
            }
        }
    }

    /**
     * When the input under entityName sets all_accounts to true, every TemplateAccMapping row is
     * deleted from the data object. That empty mapping then means the template applies to all
     * accounts. getJSONObject throws if the value under entityName is not an object.
     */
    public void handleTempAccMappingInAddOrEdit(String entityName, APIRequest apiRequest, DataObject dobj) throws Exception {
        JSONObject inputData = apiRequest.inputData.getInputJSON();

        if (inputData != null && inputData.has(entityName)) {
            JSONObject templateData = inputData.getJSONObject(entityName);
            // optBoolean gives false when the flag is absent, so existing mappings are left alone.
            Boolean isAllAccounts = templateData.optBoolean(IS_ALL_ACCOUNTS);

            if (isAllAccounts && dobj.containsTable("TemplateAccMapping")){
                dobj.deleteRows("TemplateAccMapping", null);
            }
        }
    }

    public EntityBeanObject handleAllAccountsFieldInJSON(EntityBeanObject bean, DataObject dobj) throws Exception {

        // all_accounts is true exactly when the data object contains no TemplateAccMapping table.
        // This mirrors the delete in handleTempAccMappingInAddOrEdit.
        bean.put(IS_ALL_ACCOUNTS, !(dobj.containsTable("TemplateAccMapping")));

        return bean;
    }

    /**
     * Uses the template tables, joined on TEMPLATE_ID.
     */
    public Criteria getDerivedColumnCriteria(Criteria origCri, Criteria derivedColCriteria, boolean isAnd) {
        return  getDerivedColumnCriteria(origCri, derivedColCriteria,  isAnd, "TemplateDefinition",  "TEMPLATE_ID", "TemplateAccMapping", "TEMPLATE_ID");
    }

    /**
     * Builds "base id IN (select base id from base LEFT JOIN mapping where derivedColCriteria)"
     * and merges it into origCri, with AND when isAnd is true and OR otherwise. The left join
     * keeps base rows that have no mapping rows; their mapping columns are null, which is what
     * lets a null-account criterion match them.
     */
    public Criteria getDerivedColumnCriteria(Criteria origCri, Criteria derivedColCriteria, boolean isAnd, String baseTable, String baseTableIdentifier, String accountMappingTable, String accountTableIdentifier) {

        SelectQuery subQuery = new SelectQueryImpl(Table.getTable(baseTable));
        Join join = new Join(baseTable, accountMappingTable, new String[] {baseTableIdentifier}, new String[]{accountTableIdentifier}, Join.LEFT_JOIN);
        subQuery.addJoin(join);
        subQuery.addSelectColumn(Column.getColumn(baseTable, baseTableIdentifier));
        subQuery.setCriteria(derivedColCriteria);
        DerivedColumn derivedCol=new DerivedColumn(accountTableIdentifier, subQuery);
        Criteria derivedColCrit=new Criteria(Column.getColumn(baseTable, baseTableIdentifier), derivedCol, QueryConstants.IN);

        return APIFrameworkUtil.mergeCriteria(origCri, derivedColCrit, isAnd);

    }

    /**
     * Administrators and the system user see every template. For anyone else, the criteria are
     * narrowed with AND to templates matching the template scope criteria over the account
     * mapping.
     */
    public Criteria modifyBaseCriteriaForAllowedValues(Criteria baseCriteria) throws Exception {
        boolean isViewAll = ServiceDeskUtil.getInstance().isUserContainsRoleInAPIContext("SDAdmin");
        if(!isViewAll && !ServiceDeskUtil.getInstance().isSystemUserInAPI()){// If the API request with SDAdmin role then no need to check derived column in basecriteria
            Criteria scopingCrit = MSPProjectTemplateUtil.getInstance().getTemplateScopeCriteria("TemplateDefinition",  "TEMPLATE_ID", "TemplateAccMapping", "ACCOUNTID");
            baseCriteria = getDerivedColumnCriteria(baseCriteria, scopingCrit, true);
        }
        return baseCriteria;
    }

    public Criteria modifyCriteriaForField(Field field, Criteria crit) {
        return modifyCriteriaForField(field, crit, "TemplateDefinition",  "TEMPLATE_ID", "TemplateAccMapping", "ACCOUNTID", "TEMPLATE_ID");
    }

    public Criteria modifyCriteriaForField(Field field, Criteria crit, String baseTable, String baseTableIdentifier, String accountMappingTable, String accountIdColumn, String accountTableIdentifier) {
        // Only for the associated_accounts field: the criteria are widened with OR to also match
        // templates whose joined account id is null, meaning templates with no mapping rows, which
        // apply to all accounts.
        if(ASSOCIATED_ACCOUNTS.equals(field.getName())) {

            Criteria nullaccountCriteria = new Criteria(Column.getColumn(accountMappingTable, accountIdColumn), null, QueryConstants.EQUAL);
            crit = getDerivedColumnCriteria(crit, nullaccountCriteria, false, baseTable, baseTableIdentifier, accountMappingTable, accountTableIdentifier);
        }
        return crit;
    }

    /**
     * Only GET operations are checked; every other operation returns true. The template id comes
     * from the bean or, when the original entity is this entity, from the convenience operation
     * parameter, which Long.valueOf must be able to parse. Without an id the call is allowed.
     */
    public boolean isAuthorizedForTemplate(String entityName, AuthInfo info, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        EntityOperation oper = info.originalEntityOperation;
        if(EntityOperation.GET.equals(oper)) {
            Long templateId = eob != null ? eob.getId() : null;

            if(templateId == null && (info.originalEntity.getName().equals(entityName))){ //GET with convenience operation id - available on request level
                String tempStr = apiRequest.convenienceOperationParam;
                templateId = tempStr == null ? null : Long.valueOf(tempStr);
            }

            if(templateId != null) {
                return MSPProjectTemplateUtil.getInstance().isUserAuthorizedToViewTemplate(templateId, entityName.toUpperCase());
            }
        }
        return true;
    }

    /**
     * When a change marks the template as default, it must have no associated accounts, so a
     * default always covers all accounts. Example: setting is_default to true while
     * associated_accounts is [2] is rejected. The bean must then hold the associated_accounts
     * array.
     */
    public void validateForDefaultTemplate(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws SDPAPIException {
        if(diff != null && diff.containsKey("is_default") && currentBean.getBoolean("is_default") && currentBean.getJSONArray(ASSOCIATED_ACCOUNTS).length() > 0){
            throw new SDPAPIException("release.template.default.all.accounts.only", APICodes.CodeEnum.INVALID_VALUE.getCode(), "is_default");
        }
    }

}
