package com.calvodex.servicedesk.release.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.v3api.utils.APICodes;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

/** Releases: the rules for their role users and the variables of their notifications; the edition's class is registered as RELEASE_UTIL. */
public class ReleaseUtil {
	/** The role user fields of releases and release templates, with their user type: SDRM release manager, ST site technician, ALL any user. */
	private static final String[][] ROLE_FIELDS = {{"release_manager", "SDRM"}, {"release_engineer", "ST"}, {"release_requester", "ALL"}};

	public ReleaseUtil() {
	}

	public static ReleaseUtil getInstance() throws Exception {
		return (ReleaseUtil) ServiceDeskUtil.getUtilClassInstance("RELEASE_UTIL", null);
	}

	/**
	 * Each role user of the release (templateJSON null) or template whose field or site or accounts changed (all of them on ADD)
	 * must fit its role (validateUserForUserType).
	 */
	public void validateRoleUsers(Map<String, FieldDiff> diff, JSONObject bean, JSONObject templateJSON) throws Exception {
		for (String[] role : ROLE_FIELDS) {
			JSONObject user = bean.optJSONObject(role[0]);
			if (user != null && (diff == null || diff.containsKey(role[0]) || diff.containsKey("site") || diff.containsKey("associated_accounts"))) {
				validateUserForUserType(role[1], user, role[0], bean, templateJSON);
			}
		}
	}

	/** The user must exist; SDRM, SGT and ST users must be technicians, and SGT and ST users serve the site of the release, if it has one. */
	public void validateUserForUserType(String userType, JSONObject user, String roleName, JSONObject releaseobj, JSONObject templateJSON) throws Exception {
		Long userId = user.getLong("id");
		boolean siteRole = "SGT".equals(userType) || "ST".equals(userType);
		boolean valid = DataAccessUtil.getInstance().get("AaaUser", new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, QueryConstants.EQUAL)).containsTable("AaaUser")
				&& (!(siteRole || "SDRM".equals(userType)) || ServiceDeskUtil.getInstance().isTechnicianCheck(userId));
		JSONObject site = releaseobj.optJSONObject("site");
		if (valid && siteRole && site != null) {
			valid = ServiceDeskUtil.getInstance().getUserSites(userId).containsKey(site.getLong("id"));
		}
		if (!valid) {
			throw new SDPAPIException("common.calendar.invalidinputvalue", APICodes.CodeEnum.INVALID_VALUE.getCode(), roleName);
		}
	}

	/** Whether the user may take a role of a release of the account; without accounts, every user may. */
	public boolean validateRoleUsersWithAccount(boolean isAllUserRole, Long userID, JSONObject accountJSON) throws Exception {
		return true;
	}

	/** The account of the release; without accounts, none. */
	public Long getReleaseAccountId(Long releaseId) throws Exception {
		return null;
	}

	/** The records of the referred entity that a record of the base entity may be linked with; without accounts, those of baseCrit. */
	public Criteria appendReleaseAssociationCriteria(Criteria baseCrit, Entity baseEnt, Entity referEnt, Long entityID) throws Exception {
		return baseCrit;
	}

	/** The variables that release notifications may hold, each with its label. */
	public HashMap<String, String> getReleaseVariables(ResourceBundle bnd, String notificationType, boolean forSubject) {
		HashMap<String, String> variables = new HashMap<>();
		variables.put("${release.id}", bnd.getString("sdp.release.id"));
		variables.put("${release.title}", bnd.getString("sdp.release.title"));
		return variables;
	}
}
