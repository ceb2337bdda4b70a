package com.adventnet.servicedesk.common;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;

/** Account rules shared by problems and changes. */
public class MSPProblemAndChangeUtil {
	private static final MSPProblemAndChangeUtil INSTANCE = new MSPProblemAndChangeUtil();

	public static MSPProblemAndChangeUtil getInstance() {
		return INSTANCE;
	}

	/** Keeps the records linked to the parent problem to those of its account or of the MSP organisation; all for an MSP organisation's problem. */
	public Criteria appendAccountRestrictionCriteria(Criteria criteria, NavigationInfo navInfo, Column accountColumn) throws Exception {
		Long problemAccount = MSPDeskUtil.getInstance().getProblemAccountId(navInfo.getParentId());
		Long msp = AccountUtil.getInstance().getMSPOrganization();
		if (msp.equals(problemAccount)) {
			return criteria;
		}
		Long[] allowed = {problemAccount, msp};
		return APIFrameworkUtil.mergeCriteria(criteria, new Criteria(accountColumn, allowed, QueryConstants.IN));
	}

	/** The account of the problem (ProblemAccountMapping), or null. */
	public Long getProblemAccountID(Long problemId) throws Exception {
		return MSPDeskUtil.getInstance().getProblemAccountId(problemId);
	}
}
