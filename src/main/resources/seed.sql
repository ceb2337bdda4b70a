-- What a fresh start needs: the roles the program names, the administrator with its sign-in key, the system user,
-- both on the help desk crew, the MSP's own organisation, the MSP modules and the settings the program reads.
INSERT INTO AaaRole (NAME) VALUES ('SDAdmin'), ('SDAccountAdmin'), ('SDAccountManager'), ('SDPointOfContact'), ('SDGuest'), ('SDReleaseManager'), ('SCPSalesRep'), ('ModifyUnapprovedRequester');
INSERT INTO AaaUser (FIRST_NAME, API_KEY) VALUES ('administrator', 'admin-authtoken');
INSERT INTO AaaUserRole (USER_ID, ROLE_ID) SELECT u.USER_ID, r.ROLE_ID FROM AaaUser u, AaaRole r WHERE u.FIRST_NAME = 'administrator' AND r.NAME = 'SDAdmin';
INSERT INTO MSPModules (MODULENAME) VALUES ('Announcement');
INSERT INTO AaaUser (FIRST_NAME) VALUES ('System');
INSERT INTO SDUser (USERID) SELECT USER_ID FROM AaaUser;
INSERT INTO HelpDeskCrew (TECHNICIANID) SELECT USER_ID FROM AaaUser;
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('AccountGroups', 'Max_Limit', '50'), ('AccountGroups', 'IsAccountUsedAcrossAccountGroups', 'false');
INSERT INTO SDOrganization (NAME) VALUES ('MSP Organization');
INSERT INTO AccountDefinition (ORG_ID, ISMSPORG) SELECT ORG_ID, TRUE FROM SDOrganization WHERE NAME = 'MSP Organization';
INSERT INTO RequesterAccountMapping (USERID, ACCOUNTID) SELECT u.USER_ID, a.ORG_ID FROM AaaUser u, AccountDefinition a WHERE u.FIRST_NAME = 'administrator' AND a.ISMSPORG;
INSERT INTO StatusDefinition (STATUSNAME, ISPENDING) VALUES ('Open', TRUE), ('On Hold', TRUE), ('Resolved', FALSE), ('Closed', FALSE);
INSERT INTO AaaRole (NAME) VALUES ('ViewBillingContract');
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('Notification', 'IS_NOTIFY_CC_USERS_ENABLED', 'false');
INSERT INTO ResourceType (TYPE) VALUES ('Asset'), ('Consumable'), ('Software');
INSERT INTO AaaRole (NAME) VALUES ('ViewAccounts'), ('AddBillingContract');
INSERT INTO AaaRole (NAME) VALUES ('ViewWorklogCost'), ('ViewBillableTime');
INSERT INTO TimeEntryView (VIEWNAME, BILLABLEONLY) VALUES ('Billable Timesheets', TRUE), ('All Timesheets', FALSE);
INSERT INTO Report_Modules (MODULE_NAME) VALUES ('sdp.reports.customReport.billingreports');
INSERT INTO AaaRole (NAME) VALUES ('ModifyRequests'), ('ViewWorkLog'), ('ViewRequestHistory');
INSERT INTO AaaUserRole (USER_ID, ROLE_ID) SELECT u.USER_ID, r.ROLE_ID FROM AaaUser u, AaaRole r WHERE u.FIRST_NAME = 'administrator' AND r.NAME IN ('ModifyRequests', 'ViewWorkLog', 'ViewRequestHistory');
INSERT INTO ApprovalStatusDefinition (STATUSID, STATUSNAME) VALUES (1, 'Pending Approval'), (2, 'Approved'), (3, 'Denied');
INSERT INTO OrgRoles (ORGROLENAME, ASSOCIATEDENTITY) VALUES ('Account Manager', 'account'), ('Point of Contact', 'account');
