package com.calvodex.sdpod.v3api.rule;

/** A variable of a rule or of search criteria: the field path it names, e.g. "owner.cost_per_hour". */
public class Variable {
	private final String name;

	public Variable(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
