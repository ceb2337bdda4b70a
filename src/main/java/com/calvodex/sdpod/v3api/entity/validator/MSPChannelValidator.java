/*
 * Adds MSP account rules for creating channels on top of the generic channel validation. Parent
 * validation always runs, and its result is what gets returned. The extra checks apply only to
 * adds whose input carries a channel object, and they are skipped entirely when the request policy
 * waives authorization or basic validation. Org channels may not carry criteria, other types may
 * not name accounts at all, and the all_accounts flag is either derived or checked against
 * associated_accounts.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.v3api.utils.APICodes;

import java.util.Map;

import org.json.JSONObject;

public class MSPChannelValidator extends ChannelValidator {

	public MSPChannelValidator(Entity ent)
	{
		super(ent);
	}

	@Override
	public boolean validate( Map<String,FieldDiff> diff ,EntityBeanObject currentBean, APIRequest request ) throws Exception
	{
		if(request.requestPolicy.skipAuthorization || request.requestPolicy.skipBasicValidation)
			return super.validate(diff, currentBean, request);
		else
		{
			// Parent validation runs before the account checks, so its errors surface first.
			boolean parentValidationResult = super.validate(diff, currentBean, request);
			EntityOperation operation = request.operation;
			JSONObject inputData = request.inputData.getInputJSON();
			if(EntityOperation.ADD.equals(operation) && inputData!=null && inputData.has("channel"))
			{
				JSONObject channelInput = inputData.getJSONObject("channel");
				// Org channels are scoped through accounts; any other type may not set either
				// account field.
				if("org".equals(currentBean.getString("type")))
				{
					if(channelInput.has("criteria"))
					{
						throw new SDPAPIException(APICodes.CodeEnum.INVALID_VALUE.getCode(),"criteria");
					}
				}
				else
				{
					if(channelInput.has("all_accounts")) //no i18n
					{
						throw new SDPAPIException(APICodes.CodeEnum.INVALID_VALUE.getCode(),"all_accounts");
					}
					if(channelInput.has("associated_accounts"))
					{
						throw new SDPAPIException(APICodes.CodeEnum.INVALID_VALUE.getCode(),"associated_accounts");
					}
				}
				// Non-org input with either account field has already been rejected above, so
				// non-org channels always reach the first branch below and get all_accounts set to
				// true.
				if(!channelInput.has("all_accounts")) //no i18n
				{
					// With no all_accounts flag in the input, the flag is derived: no
					// associated_accounts means all accounts, a non-empty list means false, and an
					// empty or null list is rejected.
					if(!channelInput.has("associated_accounts"))
					{
						currentBean.put("all_accounts", true);
					}
					else
					{
						if(emptyAssociatedAccounts(channelInput))
						{
							throw new SDPAPIException(APICodes.CodeEnum.INVALID_VALUE.getCode(),"associated_accounts");
						}
						else
						{
							currentBean.put("all_accounts", false);
						}
					}
				}
				else
				{
					// An explicit true may not be combined with a non-empty list, while an
					// explicit false needs one; for example {all_accounts: false,
					// associated_accounts: []} is rejected.
					if(channelInput.optBoolean("all_accounts")) //no i18n
					{
						if(channelInput.has("associated_accounts") && !emptyAssociatedAccounts(channelInput))
						{
							throw new SDPAPIException(APICodes.CodeEnum.INVALID_VALUE.getCode(),"associated_accounts");
						}
					}
					else
					{
						if(!channelInput.has("associated_accounts") || emptyAssociatedAccounts(channelInput))
						{
							throw new SDPAPIException(4012,"associated_accounts");
						}
					}
				}
			}
			return parentValidationResult;
		}
	}
	
	/**
	 * Treats JSON null as empty; a value that is neither null nor an array makes getJSONArray
	 * throw.
	 */
	private boolean emptyAssociatedAccounts(JSONObject channelInput)
	{
		return channelInput.isNull("associated_accounts") || channelInput.getJSONArray("associated_accounts").isEmpty();
	}
	
}
