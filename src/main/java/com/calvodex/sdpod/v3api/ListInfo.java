package com.calvodex.sdpod.v3api;

import org.json.JSONObject;

/** The list_info of a LIST call: row_count, start_index, sort_field, sort_order, search_criteria, filter_by. */
public class ListInfo {
	private final JSONObject listInfo;

	public ListInfo(JSONObject listInfo) {
		this.listInfo = listInfo == null ? new JSONObject() : listInfo;
	}

	public JSONObject getListInfo() {
		return listInfo;
	}

	public String getFilterBy() {
		Object filterBy = listInfo.opt("filter_by");
		return filterBy == null ? null : filterBy.toString();
	}

	/** The search of the list: its search_criteria, or null when there is none. */
	public Object getSearchRule() {
		return listInfo.opt("search_criteria");
	}
}
