/*
 * Rejects a channel whose name or type is blank, naming the first missing field in error 4012;
 * otherwise it accepts the bean.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.Map;

/** A channel needs a name and a type. */
public class ChannelValidator extends DefaultEntityValidator {

	public ChannelValidator(Entity entity) {
		super(entity);
	}

	@Override
	public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest request) throws Exception {
		// Name is checked before type, so a bean lacking both reports name; whitespace-only values
		// also count as blank.
		for (String field : new String[] {"name", "type"}) {
			if (currentBean.optString(field).isBlank()) {
				throw new SDPAPIException(4012, field);
			}
		}
		return true;
	}
}
