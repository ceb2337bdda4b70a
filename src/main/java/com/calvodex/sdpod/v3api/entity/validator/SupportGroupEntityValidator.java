package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.Map;

/** The support group's validator: the account of a group is shown from its site and stored only when an edition asks. */
public class SupportGroupEntityValidator extends DefaultEntityValidator {

	public SupportGroupEntityValidator(Entity entity) {
		super(entity);
	}

	/** Whether the account given with a group is dropped before it is stored. */
	public boolean removeAccountFromBean() throws Exception {
		return false;
	}

	@Override
	public void preProcess(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception {
		if (removeAccountFromBean()) {
			currentBean.remove("account");
		}
	}
}
