/*
 * Scopes form and field rule listings to accounts when the license is MSP. Search criteria get a
 * subquery on RuleData joined to RuleAccountMapping, built by getAccCriteriaForFAFR. That subquery
 * keeps rules with no account mapping plus rules mapped to a chosen account or to the user's
 * accounts. applyAccountRestrictionForFAFR decides whether the scoping applies, based on license,
 * account id and the user's role and accounts. The rules lookup from templates passes the
 * requested account through MSPCustomThreadLocal, clearing it afterwards.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.servlet.MSPCustomThreadLocal;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.utils.AccountThreadLocal;

import java.util.ArrayList;
import java.util.Set;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSPFFRHandler extends FFRHandler {
	private static Logger logger = Logger.getLogger(MSPFFRHandler.class.getName());
	
	public MSPFFRHandler(Entity entity) {
		super(entity);
	}
	
	@Override
	protected Criteria getSearchCriteria(ListInfo input, SelectQuery sq) throws Exception {
		Criteria cri=super.getSearchCriteria(input, sq);
		// Non-MSP licenses return the parent's criteria unchanged.
		if(ServiceDeskUtil.isMSPLicense()) {
			Long accountID = AccountThreadLocal.getAccountId();
			Long userId = ServiceDeskUtil.getInstance().getUserIdFromAPIContext();
			String ruleAccIdstr = "";
			Long ruleAccId=-1L;
			// Only the first "account.id" entry counts, and only its first value; if none is found
			// the string stays empty and ruleAccId becomes 0.
			if(input.getListInfo().optJSONArray("search_criteria")!=null) {
				JSONArray search_criteria =input.getListInfo().optJSONArray("search_criteria");
				for(int i=0;i<search_criteria.length();i++) {
					if("account.id".equals(search_criteria.optJSONObject(i).optString("field"))) {
						ruleAccIdstr= search_criteria.optJSONObject(i).optJSONArray("values").optString(0);
						break;
					}
				}
				ruleAccId=ruleAccIdstr!=null && !"".equals(ruleAccIdstr)?Long.valueOf(ruleAccIdstr):0l;
				// For example, account.id "7" returns true because a nonzero id was given, and the
				// criteria keep rules with no mapping or mapped to 7. With no account.id,
				// ruleAccId is 0, and a restricted user gets rules with no mapping or mapped to
				// any of their accounts.
				if(applyAccountRestrictionForFAFR(ServiceDeskUtil.getInstance().getUserId(),ruleAccId,true)){
					Criteria accMappingcrit = getAccCriteriaForFAFR(ruleAccId,true);
					cri = cri!=null ? cri.and(accMappingcrit) : accMappingcrit;
				}
			}
			// Without search_criteria ruleAccId stays -1, so this check runs. It passes false, so
			// it is true only when the thread's account id is null or 0 and the user is
			// restricted; the subquery then falls back to the user's accounts.
			if(!ruleAccId.equals(0L) && applyAccountRestrictionForFAFR(userId, accountID, false)){
				Criteria accMappingcrit = getAccCriteriaForFAFR(accountID,true);
				cri = cri!=null ? cri.and(accMappingcrit) : accMappingcrit;
			}
		}
		return cri;
	}
	
	/**
	 * The checks run in order: an SCP license never restricts; a nonzero account id returns
	 * setCriteriaForParticularAcc; SDAdmin and the system user are never restricted. Any other
	 * user is restricted unless their accounts equal the full account set.
	 */
	public boolean applyAccountRestrictionForFAFR(Long userId, Long accountId,boolean setCriteriaForParticularAcc) throws Exception{
		if(ServiceDeskUtil.isSCPLicense()) {
			return false;
		}
		else if(accountId!=null && !accountId.equals(0L)) {
			return setCriteriaForParticularAcc;
		}
		else if(!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", userId) && !ServiceDeskUtil.getInstance().getSystemUser().equals(userId)) {
			Set accountList = AccountUtil.getInstance().getUserAccounts_ReadOnly(ServiceDeskUtil.getInstance().getUserId());
			if(accountList.equals(AccountUtil.getInstance().getAllAccounts_ReadOnly().keySet())) {
				return false;
			}
			else {
				return true;
			}
		}
		else {
			return false;
		}
	}
	
	@Override
	public JSONObject getRulesObjectFromWOTemplateUtil(String module, String req_temp, String applies_to, JSONArray search_criteria) throws Exception {
		try {
			// The account id and the "fromAPI" marker are set only for MSP licenses and are read
			// by code run inside the parent call.
			if(ServiceDeskUtil.isMSPLicense()) {
				String ruleAccId ="";
				for(int i=0;i<search_criteria.length();i++) {
					if("account.id".equals(search_criteria.optJSONObject(i).optString("field"))) {
						ruleAccId= search_criteria.optJSONObject(i).optJSONArray("values").optString(0);
						break;
					}
				}
				if(!"".equals(ruleAccId)) {
					MSPCustomThreadLocal.set("ruleAccountID", ruleAccId);
				}
				MSPCustomThreadLocal.set("fromAPI","true");
			}
			return super.getRulesObjectFromWOTemplateUtil(module, req_temp, applies_to, search_criteria);
		}
		finally {
			// The finally block runs remove on every exit, including exceptions and non-MSP calls
			// where nothing was set.
			MSPCustomThreadLocal.remove();
		}
		
	}

	@Override
	protected Criteria getCriteriaForField(Field field, Object val, int comparator) throws Exception {
		Criteria crit = super.getCriteriaForField(field, val, comparator);
		// Filtering on the account field is widened with OR, so rules that have no account mapping
		// also match any account filter.
		if("account".equals(field.getName())) {
			Criteria accMappingcrit = getAccCriteriaForFAFR(0l,false);
			crit = crit!=null ? crit.or(accMappingcrit) : accMappingcrit;
		}
		return crit;
	}
	
	/**
	 * Builds "RULEID IN (subquery)": the subquery left-joins RuleData to RuleAccountMapping and
	 * selects rule ids whose mapping meets the account condition.
	 */
	public Criteria getAccCriteriaForFAFR(Long accountID,boolean setAccValue) throws Exception {
		SelectQuery accmappingQuery = new SelectQueryImpl(Table.getTable("RuleData"));
		accmappingQuery.addJoin(new Join("RuleData","RuleAccountMapping",new String[]{"RULEID"},new String[]{"RULEID"},Join.LEFT_JOIN));
		accmappingQuery.addSelectColumn(Column.getColumn("RuleData", "RULEID"));
		// The base condition compares ACCOUNTID with null. Through the left join this targets
		// rules without an account mapping, and it is the only condition when setAccValue is
		// false.
		Criteria accountCriteria = new Criteria(Column.getColumn("RuleAccountMapping","ACCOUNTID"),null,QueryConstants.EQUAL);
		if(setAccValue) {
			if(accountID!=null && !Long.valueOf(0L).equals(accountID)) {
				accountCriteria = accountCriteria.or(new Criteria(Column.getColumn("RuleAccountMapping", "ACCOUNTID"), accountID, QueryConstants.EQUAL));
			}
			else{
				// With a null or 0 account the user's whole account set is used, looked up by
				// getUserId() and not by the id the callers hold.
				ArrayList userAccounts = new ArrayList(AccountUtil.getInstance().getUserAccounts_ReadOnly(ServiceDeskUtil.getInstance().getUserId()));
				accountCriteria = accountCriteria.or(new Criteria(Column.getColumn("RuleAccountMapping", "ACCOUNTID"), userAccounts.toArray(), QueryConstants.IN));
			}
		}
		accmappingQuery.setCriteria(accountCriteria);
		DerivedColumn ruleIdColumn = new DerivedColumn("RULEID", accmappingQuery);
		return new Criteria(Column.getColumn("RULEDATA", "RULEID"), ruleIdColumn, QueryConstants.IN);
	}
	
}
