package com.calvodex.sdpod.v3api.utils.project;

import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Field;

/** The v3 API's project helpers; the edition's class is registered as V3_PROJECT_UTIL. */
public class ProjectUtil {

	public static ProjectUtil getInstance() throws Exception {
		return (ProjectUtil) ServiceDeskUtil.getUtilClassInstance("V3_PROJECT_UTIL", null);
	}

	/** The criteria of the records a project's reference field may point to; the core keeps them as they are. */
	public Criteria getCriteriaForAllowedValues(Criteria cri, Long referringEntityId, Field referringField, Object refEntData, APIRequest apiRequest)
			throws Exception {
		return cri;
	}
}
