package com.adventnet.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;

/** The MSP edition's view of the integration server. */
public class MSPDCCommonUtil {
	private static final MSPDCCommonUtil INSTANCE = new MSPDCCommonUtil();

	public static MSPDCCommonUtil getInstance() {
		return INSTANCE;
	}

	/** Whether the integration server's build is one the integration works with. */
	public boolean isCompatable() throws Exception {
		return DCCommonUtil.getInstance().isCompatibleBuild();
	}

	/** Custom menu kinds the MSP edition does not run. */
	private static final String[] UNIMPLEMENTED_MENU_TYPES = {"Function"};

	/** The criteria, less the menus of kinds the edition does not run. */
	public static Criteria excludeUnimplementedMenus(Criteria criteria) {
		Criteria implemented = new Criteria(Column.getColumn("MenuAction", "ACTIONTYPE"), UNIMPLEMENTED_MENU_TYPES, QueryConstants.NOT_IN);
		return criteria == null ? implemented : criteria.and(implemented);
	}
}
