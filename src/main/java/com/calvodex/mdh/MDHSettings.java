package com.calvodex.mdh;

/** The multi-help-desk setup. This program runs one help desk, so it is never set up. */
public class MDHSettings {
	private static final MDHSettings INSTANCE = new MDHSettings();

	public static MDHSettings getInstance() {
		return INSTANCE;
	}

	public boolean isMDHSetup() {
		return false;
	}
}
