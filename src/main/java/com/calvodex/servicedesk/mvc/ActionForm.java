package com.calvodex.servicedesk.mvc;

/** The form of a service-desk page (a Struts form). */
public class ActionForm extends org.apache.struts.action.ActionForm {
}
