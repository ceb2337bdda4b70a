/*
 * Adds account-aware rules to channel handling. When allowed users are looked up for a channel, it
 * narrows the user criteria by the channel id. When the list uses the "all_channels" filter, it
 * limits channels to those open to all accounts, those mapped to the user's accounts, and, for
 * non-requesters, those whose type is not "org".
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.utils.MSPChannelUtil;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MSPChannelHandler extends ChannelHandler {

	private static final Logger LOGGER = Logger.getLogger(MSPChannelHandler.class.getName());

	public MSPChannelHandler(Entity entity) {
		super(entity);
	}

	@Override
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
		Criteria modifiedCriteria = super.modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, id, referringField, referEntData, currentValueInDB, joins, apiRequest);
		// Only the get_users referring field is narrowed, and here id is the channel whose users
		// are listed; every other field keeps the parent's criteria.
		if("get_users".equals(referringField.getName())) {
			return MSPChannelUtil.getInstance().modifyUserCriteriaForChannel(modifiedCriteria, id, Column.getColumn("AaaUser", "USER_ID"));
		} else {
			return modifiedCriteria;
		}
	}

	@Override
	protected Criteria getFilterCriteria(SelectQuery sq, ListInfo input, NavigationInfo navigationInfo) {
		Criteria criteria = super.getFilterCriteria(sq, input, navigationInfo);
		String filterBy = input.getFilterBy();
		if (filterBy != null) {
			// filterBy must be JSON with a "name" key; getString throws if that key is missing.
			String filterName = new JSONObject(filterBy).getString("name");
			if("all_channels".equalsIgnoreCase(filterName)) {
				Long userId = APIContext.getAPIRequest().userId;
				String userType = null;
				// The clauses are joined with OR, so a channel qualifies by meeting any one of
				// them. For a requester: ALL_ACCOUNTS true, or ID among the channels mapped to
				// their accounts.
				Criteria accountCriteria = new Criteria(Column.getColumn("CHANNEL", "ALL_ACCOUNTS"), true, QueryConstants.EQUAL);
				try {
					userType = ServiceDeskUtil.getInstance().getUserType(userId);
					DerivedColumn channelIdsForUserAccounts = MSPChannelUtil.getInstance().getMappedChannelIdsForUserAccounts(userId);
					accountCriteria = accountCriteria.or(new Criteria(Column.getColumn("CHANNEL", "ID"), channelIdsForUserAccounts, QueryConstants.IN));
					// Non-requesters also see every channel whose TYPE is not "org", whatever its
					// account mapping.
					if (!"Requester".equals(userType)) {
						accountCriteria = accountCriteria.or(new Criteria(Column.getColumn("CHANNEL", "TYPE"), "org", QueryConstants.NOT_EQUAL));
					}
				} catch (Exception e) {
					// On a failure the criteria built so far are still applied, at least
					// ALL_ACCOUNTS = true, so the list narrows rather than failing.
					LOGGER.log(Level.WARNING, "Exception getting user based criteria:", e);
				}
				criteria = criteria.and(accountCriteria);
			}
		}
		return criteria;
	}
}
