/*
 * Removes account super groups, looked up in UserGroupsAccMapping, from the user group mapping of
 * an entity bean, but only when the caller supplied that mapping.
 */
package com.adventnet.servicedesk.kbase.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Vector;

/** Solutions (knowledge base) of the MSP edition. */
public class MSPSolutionUtil {
	private static final MSPSolutionUtil INSTANCE = new MSPSolutionUtil();

	public static MSPSolutionUtil getInstance() {
		return INSTANCE;
	}

	/** Drops from the user_group_mapping the caller gave the groups that are an account's super group (UserGroupsAccMapping.ISSUPERGROUP). */
	public void removeSuperGroupsFromJson(EntityBeanObject bean) throws Exception {
		JSONArray groups = bean.optJSONArray("user_group_mapping");
		// optJSONArray gives null when the key is absent or holds no array, so such beans, and
		// mappings the caller did not give, stay unchanged.
		if (groups == null || !bean.isUserGivenField("user_group_mapping")) {
			return;
		}
		// The super group ids are fetched once per call, not once per entry.
		Vector superGroups = DBUtilities.getInstance().getResultVector("UserGroupsAccMapping",
				new Criteria(Column.getColumn("UserGroupsAccMapping", "ISSUPERGROUP"), true, QueryConstants.EQUAL), "USERGROUPID");
		JSONArray kept = new JSONArray();
		for (int i = 0; i < groups.length(); i++) {
			JSONObject group = groups.getJSONObject(i);
			// Entries without an id are kept; an id of 7 or "7" both become Long 7 before the
			// lookup, and a non-numeric id throws NumberFormatException.
			if (!group.has("id") || !superGroups.contains(Long.valueOf(group.get("id").toString()))) {
				kept.put(group);
			}
		}
		// The kept entries replace the original array under the same key, in their original order.
		bean.put("user_group_mapping", kept);
	}
}
