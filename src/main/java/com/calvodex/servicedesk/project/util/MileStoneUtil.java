/*
 * Looks up which project a milestone belongs to by querying MilestoneDetails for its PROJECTID;
 * getInstance always returns the same shared instance.
 */
package com.calvodex.servicedesk.project.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DBUtilities;

import java.util.Vector;

/** Milestones of projects (MilestoneDetails). */
public class MileStoneUtil {
	private static final MileStoneUtil INSTANCE = new MileStoneUtil();

	public static MileStoneUtil getInstance() {
		return INSTANCE;
	}

	/** The project the milestone belongs to, or null. */
	public Long getParentProjectID(Long milestoneId) throws Exception {
		Vector projects = DBUtilities.getInstance().getResultVector("MilestoneDetails",
				new Criteria(Column.getColumn("MilestoneDetails", "MILESTONEID"), milestoneId, QueryConstants.EQUAL), "PROJECTID");
		// Only the first PROJECTID found is used, and a milestone id with no row gives null.
		return projects.isEmpty() ? null : (Long) projects.get(0);
	}
}
