package com.calvodex.sdpod.v3api.bean;

/** A request maintenance (scheduled request) as a bean. */
public class RequestMaintenance extends MSPWorkOrder {
}
