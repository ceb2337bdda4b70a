package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.ManyToManyRelationship;

/** The links between problems and changes (ProblemToChangeMapping). */
public class ProblemChangeAssociationHandler extends MtoNRelationshipHandlerImpl {

	public ProblemChangeAssociationHandler(ManyToManyRelationship relationship) {
		super(relationship);
	}
}
