package com.calvodex.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.setup.form.TechnicianDefForm;
import com.adventnet.servicedesk.setup.util.DCCommonUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

import javax.servlet.http.HttpServletRequest;
import java.util.List;
import java.util.Map;

/** Keeps the integration server's copy of the technicians in step with the service desk's. */
public class DCTechnicianUtil {
	private static DCTechnicianUtil instance;

	public static synchronized DCTechnicianUtil getInstance() throws Exception {
		if (instance == null) {
			instance = (DCTechnicianUtil) ServiceDeskUtil.newUtilClassInstance("DCTECHNICIAN_UTIL");
		}
		return instance;
	}

	/** Sends the technician's update to the server when its build is compatible; answers the server's reply. */
	public String updateUserDetails(HttpServletRequest req, String oldDomainName, DataObject userDO, TechnicianDefForm f, String module) {
		try {
			return isIntegrationCompatable() ? getUpdateUserProps(oldDomainName, userDO, f, module) : "";
		} catch (Exception e) {
			return "";
		}
	}

	/** Sends one delete per technician in the list. */
	public void deleteUserDetails(HttpServletRequest req, List userDetailsList, TechnicianDefForm f, String module) throws Exception {
		for (int i = 0; i < userDetailsList.size(); i++) {
			getUserProps(userDetailsList, i);
		}
	}

	/** The role's id, its name matched in any case, or null for a role of no such name. */
	protected Long getRoleId(String roleName) throws Exception {
		return (Long) DBUtilities.getInstance().getResultObject("AaaRole", new Criteria(Column.getColumn("AaaRole", "NAME"), roleName, QueryConstants.EQUAL, false), "ROLE_ID");
	}

	protected boolean isIntegrationCompatable() throws Exception {
		return DCCommonUtil.getInstance().isCompatibleBuild();
	}

	/** Posts the technician's sign-in, e-mail and role ids (by getRoleId) to the server; answers its reply. */
	protected String getUpdateUserProps(String oldDomainName, DataObject userDO, TechnicianDefForm f, String module) throws Exception {
		JSONArray roleIds = new JSONArray();
		for (String role : f.getRoles()) {
			roleIds.put(getRoleId(role) == null ? JSONObject.NULL : getRoleId(role));
		}
		JSONObject user = new JSONObject().put("userId", userDO.getFirstValue("AaaUser", "USER_ID")).put("name", userDO.getFirstValue("AaaUser", "FIRST_NAME"))
				.put("loginName", f.getLoginName()).put("domainName", f.getDomainName()).put("oldDomainName", oldDomainName)
				.put("email", f.getEmailId()).put("roleIds", roleIds).put("module", module);
		return post("updateUser", user);
	}

	/** Posts the delete of the list's technician at the index (a map of its details) to the server; answers its reply. */
	protected String getUserProps(List userDetailsList, int index) throws Exception {
		return post("deleteUser", new JSONObject((Map<?, ?>) userDetailsList.get(index)));
	}

	private static String post(String action, JSONObject body) throws Exception {
		DCCommonUtil dc = DCCommonUtil.getInstance();
		String url = dc.addRequestParameter(dc.addRequestParameter("/DCRequestServlet", "action", action), "apiKey", dc.getDCApiKey());
		return dc.fetchRemoteResponse(url, new java.util.HashMap<>(Map.of("Authorization", dc.getDCApiKey())), new StringEntity(body.toString(), "UTF-8"), "POST");
	}
}
