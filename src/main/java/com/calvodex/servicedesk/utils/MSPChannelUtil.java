/*
 * Adds account-based limits to a channel utility. modifyChannelSql joins CHANNEL_ACCOUNTS into the
 * channel query, and modifyChannelInfo turns the result into "all_accounts" and "mapped_accounts"
 * entries of each channel map. Later checks read those entries back from activeChannels, keyed by
 * channel id. A channel counts as account-restricted only when its "type" is "org" and
 * all_accounts is false. Restricted channels admit a user only if the user shares an account with
 * them, and they narrow user criteria to requesters or technicians of the channel's accounts.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

public class MSPChannelUtil extends ChannelUtil{

	private static final Logger LOGGER = Logger.getLogger(MSPChannelUtil.class.getName());
	
	protected MSPChannelUtil(){
		
	}
	
	/**
	 * One shared instance, created by the first getInstance call and reused afterwards.
	 */
	private static MSPChannelUtil instance = null;
	
	public static MSPChannelUtil getInstance(){
		if(instance == null){
			instance = new MSPChannelUtil();
		}
		return instance;
	}
	
	protected void modifyChannelSql(SelectQueryImpl sql) {
		// A left join, so channels with no account rows still come back from the query.
		sql.addJoin(new Join("CHANNEL", "CHANNEL_ACCOUNTS", new String[]{"ID"}, new String[]{"CHANNEL_ID"}, Join.LEFT_JOIN));

		sql.addSelectColumn(Column.getColumn("CHANNEL", "ALL_ACCOUNTS"));
		sql.addSelectColumn(Column.getColumn("CHANNEL_ACCOUNTS", "ID"));
		sql.addSelectColumn(Column.getColumn("CHANNEL_ACCOUNTS", "ACCOUNT_ID"));
	}
	
	protected void modifyChannelInfo(Long channelId,HashMap channelMap,DataObject channelObj) throws DataAccessException{
		 
		// The cast unboxes the value, so a null ALL_ACCOUNTS would throw NullPointerException.
		boolean isAllAccounts = (boolean) channelObj.getFirstValue("CHANNEL", "ALL_ACCOUNTS");
		channelMap.put("all_accounts",isAllAccounts);
		
		List<Long> associatedAccounts = new ArrayList<>();
		
		// Account rows are read only for channels not open to all accounts; otherwise
		// mapped_accounts is stored as an empty list.
		if(!isAllAccounts && channelObj.containsTable("CHANNEL_ACCOUNTS")){
			Iterator <Row> channelAccountRows = channelObj.getRows("CHANNEL_ACCOUNTS");
			
			while(channelAccountRows.hasNext()){
				Row channelAccountRow = channelAccountRows.next();
				associatedAccounts.add((Long)channelAccountRow.get("ACCOUNT_ID"));
			}
		}
		channelMap.put("mapped_accounts",associatedAccounts);
	}

	@Override
	public Boolean isUserAllowed(Long channelId,Long userId) throws Exception{
		// The parent check runs first, and the channel must also be known in activeChannels;
		// failing either gives FALSE.
		if(super.isUserAllowed(channelId,userId) && isChannelExists(channelId)){
			HashMap channelMap = activeChannels.get(channelId);
			if(!isAccountRestricted(channelMap)){
				return Boolean.TRUE;
			}
			// Reached only for restricted channels, where account overlap decides the result.
			if(isChannelAllowedForUserAccounts(userId, channelMap)){
				return Boolean.TRUE;
			}
		}
		return Boolean.FALSE;
	}

	private boolean isChannelAllowedForUserAccounts(Long userId, Map channelMap) throws Exception {
		Set userAccounts = AccountUtil.getInstance().getUserAccounts_ReadOnly(userId);
		List channelMappedAccounts = getChannelMappedAccounts(channelMap);
		// retainAll changes the set it is called on, so it runs on a copy rather than the
		// read-only set. Example: user accounts {1, 2} and channel accounts [2, 5] leave {2},
		// which is non-empty, so access is granted.
		Set<Long> userAccountsCopy = new HashSet<>(userAccounts);
		userAccountsCopy.retainAll(channelMappedAccounts);

		return !userAccountsCopy.isEmpty();
	}
	
	protected boolean isChannelAssociatedToAllAccounts(Long channelId){
		if(isChannelExists(channelId)){
			HashMap channelMap = activeChannels.get(channelId);
			return isChannelAssociatedToAllAccounts(channelMap);
		}
		return false;
	}

	private boolean isChannelAssociatedToAllAccounts(Map channelMap){
		// A map without the key is treated as not open to all accounts.
		if(channelMap.containsKey("all_accounts")){
			return (boolean)channelMap.get("all_accounts");
		}
		return false;
	}
	
	private List getChannelMappedAccounts(Map channelMap){
		// A missing key gives an empty list, so a restricted channel without mappings admits no
		// user by account overlap.
		if(channelMap.containsKey("mapped_accounts")){
			return (List)channelMap.get("mapped_accounts");
		}
		return new ArrayList<>();
	}
	
	protected boolean isAccountRestricted(Long channelId) {
		if(isChannelExists(channelId)){
			HashMap channelMap = activeChannels.get(channelId);
			return isAccountRestricted(channelMap);
		}
		return false;
	}

	private boolean isAccountRestricted(Map channelMap) {
		return isAccountRestricted((String)channelMap.get("type"), isChannelAssociatedToAllAccounts(channelMap));
	}

	/**
	 * Example: type "org" with allAccounts false gives true; any other type gives false whatever
	 * allAccounts is.
	 */
	public boolean isAccountRestricted(String channelType, boolean allAccounts){
		return "org".equals(channelType) && !allAccounts;
	}

	@Override
	public Criteria modifyUserCriteriaForChannel(Criteria criteria, Long channelId, Column userIdColumn) {
		super.modifyUserCriteriaForChannel(criteria, channelId, userIdColumn);
		
		if(isChannelExists(channelId)){
			HashMap channelMap = activeChannels.get(channelId);
			// Unrestricted or unknown channels leave the caller's criteria as they were.
			if(!isAccountRestricted(channelMap)){
				return criteria;
			}
			List mappedAccounts = getChannelMappedAccounts(channelMap);
			return modifyUserCriteriaForChannel(criteria,mappedAccounts.toArray(),userIdColumn);
		}
		return criteria;
	}
	
	/**
	 * Matches a user id found either among requesters or among technicians mapped to any of the
	 * given accounts. The match is ANDed onto existing criteria, or used alone when criteria is
	 * null.
	 */
	public Criteria modifyUserCriteriaForChannel(Criteria criteria, Object[] mappedAccounts, Column userIdColumn){
		
		SelectQuery userQuery = new SelectQueryImpl(Table.getTable("RequesterAccountMapping"));
		Criteria userAccountCriteria = new Criteria(Column.getColumn("RequesterAccountMapping", "ACCOUNTID"), mappedAccounts, QueryConstants.IN);
		userQuery.setCriteria(userAccountCriteria);
		userQuery.addSelectColumn(Column.getColumn("RequesterAccountMapping", "USERID"));
		// Wrapping the subquery as a DerivedColumn lets the IN condition compare userIdColumn
		// against the subquery's USERID results.
		DerivedColumn accountUserIds = new DerivedColumn("USERID",userQuery);
		Criteria userAccountDerivedCriteria = new Criteria(userIdColumn, accountUserIds, QueryConstants.IN);
		
		SelectQuery technicianQuery = new SelectQueryImpl(Table.getTable("TechnicianAccountMapping"));
		Criteria technicianAccountCriteria = new Criteria(Column.getColumn("TechnicianAccountMapping", "ACCOUNTID"), mappedAccounts, QueryConstants.IN);
		technicianQuery.setCriteria(technicianAccountCriteria);
		technicianQuery.addSelectColumn(Column.getColumn("TechnicianAccountMapping", "TECHNICIANID"));
		DerivedColumn accountTechnicianIds = new DerivedColumn("TECHNICIANID",technicianQuery);
		Criteria technicianAccountDerivedCriteria = new Criteria(userIdColumn, accountTechnicianIds, QueryConstants.IN);
		
		Criteria accountCriteria = userAccountDerivedCriteria.or(technicianAccountDerivedCriteria);
		
		if(criteria != null){
			criteria = criteria.and(accountCriteria);
		}
		else{
			criteria = accountCriteria;
		}
		
		return criteria;
	}
	
	/**
	 * Builds and returns a subquery of channel ids linked to any of the user's accounts, for use
	 * inside a caller's IN condition; nothing is executed here.
	 */
	public DerivedColumn getMappedChannelIdsForUserAccounts(Long userId) throws Exception {
		SelectQuery channelAccountsQuery = new SelectQueryImpl(Table.getTable("CHANNEL_ACCOUNTS"));
		Criteria userAccountCriteria = new Criteria(Column.getColumn("CHANNEL_ACCOUNTS", "ACCOUNT_ID"), AccountUtil.getInstance().getUserAccounts_ReadOnly(userId).toArray(), QueryConstants.IN);
		channelAccountsQuery.setCriteria(userAccountCriteria); 
		channelAccountsQuery.addSelectColumn(Column.getColumn("CHANNEL_ACCOUNTS", "CHANNEL_ID"));
		return new DerivedColumn("CHANNEL_ID",channelAccountsQuery);
	}
}
