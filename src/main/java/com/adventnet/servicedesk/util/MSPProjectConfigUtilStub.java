package com.adventnet.servicedesk.util;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;

import java.util.HashMap;
import java.util.Map;

/** What the core asks of the MSP edition's project settings. */
public interface MSPProjectConfigUtilStub {
	/** The account the project is mapped to, or null. */
	Long getProjectAccountID(Long projectId) throws Exception;

	/** Puts into sites the sites a requester may pick for the project (null: a new one). */
	void getAllSitesForRequesters(Map sites, Long projectId, Long userId) throws Exception;

	/** The sites a technician may pick for the project (null: the one being added). */
	Map getSitesForTechnicians(Long projectId, Long userId) throws Exception;

	/** Whether the project page offers new associations, and the URL parts that carry their account. */
	HashMap<String, Object> getProjectAssociationDetailsMap(Long projectid) throws Exception;

	/** The project-role criteria, kept to the users the project's account allows; joins what it needs to baseSQL. */
	Criteria handleBaseSQLAndProjectroleCriteriaForMSP(SelectQuery baseSQL, Criteria projRoleCri, Long projectId) throws Exception;
}
