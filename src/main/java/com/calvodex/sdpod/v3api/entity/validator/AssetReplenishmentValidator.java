package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.entity.Entity;

/** The checks of an asset replenishment: the base accepts it as given. */
public class AssetReplenishmentValidator extends DefaultEntityValidator {

	public AssetReplenishmentValidator(Entity entity) {
		super(entity);
	}
}
