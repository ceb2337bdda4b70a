package com.adventnet.servicedesk.common;

/** One field of a form: its column name, its label and whether it must be filled in. */
public class FieldDetail {
	private final String name;
	private final String label;
	private boolean mandatory;

	public FieldDetail(String name, String label, boolean mandatory) {
		this.name = name;
		this.label = label;
		this.mandatory = mandatory;
	}

	public String getName() {
		return name;
	}

	public String getLabel() {
		return label;
	}

	public boolean isMandatory() {
		return mandatory;
	}

	public void setMandatory(boolean mandatory) {
		this.mandatory = mandatory;
	}
}
