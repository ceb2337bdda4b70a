-- What a fresh start needs: the roles the program names, the administrator with its sign-in key, the system user,
-- the MSP's own organisation, the MSP modules and the settings the program reads.
INSERT INTO AaaRole (NAME) VALUES ('SDAdmin'), ('SDAccountAdmin'), ('SDAccountManager'), ('SDPointOfContact'), ('SDGuest'), ('SDReleaseManager'), ('SCPSalesRep');
INSERT INTO AaaUser (FIRST_NAME, API_KEY) VALUES ('administrator', 'admin-authtoken');
INSERT INTO AaaUserRole (USER_ID, ROLE_ID) SELECT u.USER_ID, r.ROLE_ID FROM AaaUser u, AaaRole r WHERE u.FIRST_NAME = 'administrator' AND r.NAME = 'SDAdmin';
INSERT INTO MSPModules (MODULENAME) VALUES ('Announcement');
INSERT INTO AaaUser (FIRST_NAME) VALUES ('System');
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('AccountGroups', 'Max_Limit', '50'), ('AccountGroups', 'IsAccountUsedAcrossAccountGroups', 'false');
INSERT INTO SDOrganization (NAME) VALUES ('MSP Organization');
INSERT INTO AccountDefinition (ORG_ID, ISMSPORG) SELECT ORG_ID, TRUE FROM SDOrganization WHERE NAME = 'MSP Organization';
INSERT INTO ApprovalStatusDefinition (STATUSID, STATUSNAME) VALUES (1, 'Pending Approval'), (2, 'Approved'), (3, 'Denied');
