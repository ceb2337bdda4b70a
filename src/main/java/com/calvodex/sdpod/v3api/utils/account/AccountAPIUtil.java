package com.calvodex.sdpod.v3api.utils.account;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import org.json.JSONObject;

/** Account checks of the v3 API. */
public class AccountAPIUtil {
	private static final AccountAPIUtil INSTANCE = new AccountAPIUtil();

	public static AccountAPIUtil getInstance() {
		return INSTANCE;
	}

	/**
	 * The id of the bean's account, given as {"id"} or {"name"}; the id is put into the bean. An unknown account,
	 * or one that is not the caller's, is refused.
	 */
	public Long validateAccountInBean(EntityBeanObject oldBean, EntityBeanObject newBean, APIRequest apiRequest) throws Exception {
		JSONObject account = newBean.optJSONObject("account");
		Long accountId = account == null ? null : account.has("id") ? Long.valueOf(account.get("id").toString())
				: account.has("name") ? getAccountId(account.getString("name")) : null;
		if (accountId == null || !AccountUtil.getInstance().getUserAccounts(apiRequest.userId).contains(accountId)) {
			throw new SDPAPIException("common.calendar.invalidinputvalue", 4001, "account");
		}
		account.put("id", accountId);
		return accountId;
	}

	private static Long getAccountId(String name) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("AccountDefinition"));
		query.addJoin(new Join("AccountDefinition", "SDOrganization", new String[] {"ORG_ID"}, new String[] {"ORG_ID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("AccountDefinition", "*"));
		query.setCriteria(new Criteria(Column.getColumn("SDOrganization", "NAME"), name, QueryConstants.EQUAL, false));
		return (Long) DataAccessUtil.getInstance().get(query).getFirstValue("AccountDefinition", "ORG_ID");
	}
}
