package com.calvodex.sdpod.v3api.utils.account;

import com.adventnet.mspdesk.util.AccountUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.v3api.utils.APICodes;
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
				: account.has("name") ? AccountUtil.getInstance().getMSPAccountId(account.getString("name")) : null;
		if (accountId == null || !AccountUtil.getInstance().getUserAccounts(apiRequest.userId).contains(accountId)) {
			throw new SDPAPIException("common.calendar.invalidinputvalue", APICodes.CodeEnum.INVALID_VALUE.getCode(), "account");
		}
		account.put("id", accountId);
		return accountId;
	}
}
