package com.adventnet.servicedesk.setup.util;

import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.utils.DBUtilities;
import org.json.JSONArray;

import java.util.HashMap;
import java.util.Vector;

/** The MSP edition's user administration: blocked e-mail addresses (BlockedEmailIds). */
public class MSPUserAdminUtil {
	private static final MSPUserAdminUtil INSTANCE = new MSPUserAdminUtil();

	public static MSPUserAdminUtil getInstance() {
		return INSTANCE;
	}

	/** Removes the blocked addresses ({"email_id": ..}) from each address list of the map, in place; returns the map. */
	public HashMap<String, Object> getNonBlockedEmailIdsOnly(HashMap<String, Object> mailIds) throws Exception {
		Vector<Object> blocked = new Vector<>();
		for (Object email : DBUtilities.getInstance().getResultVector("BlockedEmailIds", (Criteria) null, "EMAILID")) {
			blocked.add(email.toString().toLowerCase());
		}
		for (Object list : mailIds.values()) {
			JSONArray addresses = (JSONArray) list;
			for (int i = addresses == null ? -1 : addresses.length() - 1; i >= 0; i--) {
				if (blocked.contains(addresses.getJSONObject(i).optString("email_id").toLowerCase())) {
					addresses.remove(i);
				}
			}
		}
		return mailIds;
	}
}
