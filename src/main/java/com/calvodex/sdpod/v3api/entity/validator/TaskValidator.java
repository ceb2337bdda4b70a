package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

/** The validator of tasks: a task that names no associated record is a general task. */
public class TaskValidator extends DefaultEntityValidator {

	public TaskValidator(Entity entity) {
		super(entity);
	}

	@Override
	public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		if (!newBean.has("associated_entity") || newBean.isNull("associated_entity")) {
			newBean.put("associated_entity", "general");
		}
	}
}
