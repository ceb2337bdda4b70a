package com.calvodex.servicedesk.sdpapi.v2.form;

/** The form of a v2 web API call; the v3 request flow passes none. */
public class SDPAPIForm {
}
