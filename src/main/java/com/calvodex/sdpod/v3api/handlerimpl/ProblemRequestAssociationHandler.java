package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.ManyToManyRelationship;

/** The links between problems and the requests (incidents) they cause (ProblemToIncidentMapping). */
public class ProblemRequestAssociationHandler extends MtoNRelationshipHandlerImpl {

	public ProblemRequestAssociationHandler(ManyToManyRelationship relationship) {
		super(relationship);
	}
}
