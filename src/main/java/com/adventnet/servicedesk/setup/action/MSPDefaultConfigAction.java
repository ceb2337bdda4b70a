package com.adventnet.servicedesk.setup.action;

import java.util.List;

/** The MSP defaults of the setup: the request notification types whose templates are kept per account. */
public class MSPDefaultConfigAction {
	public static final List<String> NOTIFYLIST = List.of("NotifyRequesterOnNewRequest", "NotifyRequesterOnClose",
			"NotifyRequesterOnResolve", "NotifyTechnicianOnAssign", "Approval_Tech_Notification");
}
