package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import org.json.JSONObject;

/** The input of a call: the whole JSON, the bean built from it and the list_info. */
public class InputData {
	private final JSONObject inputJSON;
	private EntityBeanObject beanInInput;
	private EntityBeanObject currentBean;
	public ListInfo listInfoObj;

	public InputData(JSONObject inputJSON) {
		this.inputJSON = inputJSON;
		if (inputJSON != null && inputJSON.has("list_info")) {
			listInfoObj = new ListInfo(inputJSON.optJSONObject("list_info"));
		}
	}

	public JSONObject getInputJSON() {
		return inputJSON;
	}

	/** The bean as the caller sent it. */
	public EntityBeanObject getBeanObjectInInput() {
		return beanInInput;
	}

	/** The bean being added or updated: on update, the stored bean with the input laid over it. */
	public EntityBeanObject getCurrentBeanObject() {
		return currentBean;
	}

	public void setBeans(EntityBeanObject beanInInput, EntityBeanObject currentBean) {
		this.beanInInput = beanInInput;
		this.currentBean = currentBean;
	}
}
