/*
 * Extends CSSUtil so that the user stylesheet and the theme settings are kept per account.
 * applyCustomizedCssSettings(colors, accID) puts the account in a thread-local around the
 * inherited apply call, so getUserCSSName writes that account's own stylesheet file. After a
 * successful apply, it saves the colors as a GlobalPersonalize row keyed
 * "theme_settings__<account>". getUICustomization sends theme keys to the per-account map when the
 * thread carries a nonzero account. getAccountBasedThemes builds that map from every account's
 * stored theme and caches it against the AccountDefinition and GlobalPersonalize tables.
 */
package com.calvodex.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mspdesk.cache.util.MSPCacheUtil;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class MSPCSSUtil extends CSSUtil
{
	/**
	 * Created lazily by getInstance, which is synchronized so that concurrent first calls build
	 * only one instance.
	 */
	private static MSPCSSUtil mspCssUtil =null;
	/**
	 * The account whose stylesheet applyCustomizedCssSettings is writing on this thread; cleared
	 * when it is done. getAccountID prefers it over the session.
	 */
	private static final ThreadLocal<String> accId = new ThreadLocal<>();
	public static String key2 = null;
	
	private static Logger logger = Logger.getLogger(MSPCSSUtil.class.getName());

	private MSPCSSUtil()
	{
		
	}

	public synchronized static MSPCSSUtil getInstance()
	{
		if(mspCssUtil == null)
		{
			mspCssUtil = new MSPCSSUtil();
		}
		return mspCssUtil;
	}

	/**
	 * The account is resolved in this order: the thread-local value set by
	 * applyCustomizedCssSettings, then the persistentAccountId session attribute of the request
	 * held in MSPThreadLocal, and finally "1" when no request is stored. The session attribute
	 * itself may be null.
	 */
	private String getAccountID() 
	{
		if(accId.get() != null)
		{
			return accId.get();
		}
		HttpServletRequest req = (HttpServletRequest)MSPThreadLocal.get().get("15");
		if(req == null){
			return "1";
		}
		return (String) req.getSession().getAttribute("persistentAccountId");
	}

	private void setAccountID(String accountID) 
	{
		accId.set(accountID);
	}

	protected String getUserCSSName() {
		String userCSSName = super.getUserCSSName();

		// A null or "0" account keeps the inherited name. Otherwise, for account 12, "user.css"
		// becomes "user__12.css".
		if (getAccountID() != null && !getAccountID().equals("0")) 
		{
			userCSSName = userCSSName.replace(".css", "");
			userCSSName = userCSSName + "__" + getAccountID() + ".css";
		}
		return userCSSName;
	}

	/**
	 * The theme of accID (the global one for null or "0") is read once, then applied and saved for
	 * each account in the list.
	 */
	public void applyThemeForAccounts(String accID, List accounts) throws Exception  
	{
		// A null or "0" accID reads the global theme. Any other accID reads its entry in the
		// cached account map, and optJSONObject yields null when that account has no theme saved.
		JSONObject colors = accID == null || "0".equals(accID) ? super.getUICustomization("theme_settings") : getAccountBasedThemes().optJSONObject(accID);

		for(int i = 0; i < accounts.size();i++)
		{
			// String.valueOf lets the list hold numbers or strings alike.
			applyCustomizedCssSettings(colors, String.valueOf(accounts.get(i)));
		}
	}
	
	public String applyCustomizedCssSettings(JSONObject colors, String accID)throws Exception {
		this.setAccountID(accID);
		String result;
		// The finally block clears the thread-local even when the apply throws, so later work on
		// the same thread does not pick up a stale account.
		try {
			result = applyCustomizedCssSettings(colors);
		} finally {
			this.setAccountID(null);
		}
		// The inherited result must be JSON with a boolean "success", because getBoolean throws
		// when it is absent.
		JSONObject resultJson = new JSONObject(result);
		if(resultJson.getBoolean("success"))
		{
			// Only a non-blank account other than "0" gets its theme stored here. Global or blank
			// ids skip persistence.
			if (accID != null && !accID.equals("0") &&  !"".equals(accID.trim())) {
				// This adds the allow_user_customization flag to the caller's colors object itself
				// before it is stored.
				colors.put("allow_user_customization", getUserAllowedCustomizeTheme());
				// Insert or update is decided from the cached account theme map rather than from a
				// direct lookup of the row.
				if(!getAccountBasedThemes().has(accID)){
					DataObject dObj = DataAccessUtil.getInstance().constructDataObject();
					Row row = new Row("GlobalPersonalize");
					row.set("KEY", "theme_settings__"+accID);
					row.set("DATA", colors.toString());
					row.set("CREATEDBY", ServiceDeskUtil.getInstance().getUserId());
					row.set("MODIFIEDBY", ServiceDeskUtil.getInstance().getUserId());
					row.set("CREATEDTIME",new Date().getTime());
					row.set("MODIFIEDTIME",new Date().getTime());
					dObj.addRow(row);
					ResourcesUtil.getInstance().add(dObj);
				}
				else
				{
					UpdateQueryImpl updtQueryImpl = new UpdateQueryImpl("GlobalPersonalize");
					updtQueryImpl.setCriteria(new Criteria(Column.getColumn("GlobalPersonalize","KEY"),"theme_settings__"+accID,QueryConstants.EQUAL));
					updtQueryImpl.setUpdateColumn("DATA", colors.toString());
					updtQueryImpl.setUpdateColumn("MODIFIEDTIME", System.currentTimeMillis());
					updtQueryImpl.setUpdateColumn("MODIFIEDBY", ServiceDeskUtil.getInstance().getUserId());
					ResourcesUtil.getInstance().update(updtQueryImpl);
					
				}
			}
		}
		return resultJson.toString();
	}
	
	public JSONObject getUICustomization(String key)
	{
		// This branch applies to any key that contains "theme_settings", not only an exact match.
		if(key != null && key.contains("theme_settings")){
			String accountIDInThread = AccountUtil.getInstance().getAccountIDFromThread();
			if(accountIDInThread != null && !"0".equals(accountIDInThread)){
				JSONObject accThemes = getAccountBasedThemes();
				if(accThemes.has(accountIDInThread) && !accThemes.isNull(accountIDInThread))
				{
					return accThemes.getJSONObject(accountIDInThread);
				}
				// An account without its own theme gets an empty object here, not the global
				// theme.
				return new JSONObject();
			}
			else{
				return super.getUICustomization(key);
			}
		}
		return super.getUICustomization(key);
	}
	
	public JSONObject getAccountBasedThemes()
	{
		ArrayList<String> tableList = new ArrayList<>();
		tableList.add("AccountDefinition");
		tableList.add("GlobalPersonalize");
		// The cache entry is registered against both tables so that it is tied to changes in
		// accounts and stored settings.
		JSONObject accThemeObj = (JSONObject) MSPCacheUtil.getFromCache("ACCOUNT_BASED_THEMES", tableList, false);
		try
		{
			// A cache miss can come back as Java null or as JSONObject.NULL, so both are treated
			// as "not built yet".
			if(accThemeObj == null || accThemeObj == JSONObject.NULL) 
			{
				accThemeObj = new JSONObject();
				Iterator accounts = AccountUtil.getInstance().getAllAccounts_ReadOnly().keySet().iterator();
				while(accounts.hasNext())
				{
					String accId = accounts.next().toString();
					String key = "theme_settings__"+accId;
					// This calls super to read the raw stored value for the account key, bypassing
					// this class's own routing of theme keys.
					JSONObject data = super.getUICustomization(key);
					if(data != null && data != JSONObject.NULL){
						accThemeObj.put(accId, data);
					}
				}
				MSPCacheUtil.addToCache("ACCOUNT_BASED_THEMES", accThemeObj, tableList);
			}
		}
		catch(Exception e)
		{
			// If building fails midway, the partial map is returned without being cached, so the
			// next call rebuilds it.
			logger.log(Level.INFO,"Exception while populating account based themes : {0}", e);
		}
		return accThemeObj;
	}
}
