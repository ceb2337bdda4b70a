package com.calvodex.mdh;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/** Data shared by the help desks of the installation. */
public class MSPMDHSettings {
	private static final MSPMDHSettings INSTANCE = new MSPMDHSettings();

	public static MSPMDHSettings getInstance() {
		return INSTANCE;
	}

	/** Saves the changed rows of the data, whichever help desk they belong to. */
	public void updateAllHelpdeskData(DataObject dobj) throws Exception {
		DataAccessUtil.getInstance().update(dobj);
	}
}
