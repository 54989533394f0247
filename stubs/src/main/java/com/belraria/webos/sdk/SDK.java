/*
 * Stand-in for the webOS SDK library's description of the installed SDK. The SDK docs folder
 * is the setting webos.sdk.docs (a system property); without it there is none.
 */
package com.belraria.webos.sdk;

public class SDK {

	public static final String DOCS_FOLDER_PROPERTY = "webos.sdk.docs";

	private SDK() {}

	public static SDK getInfo() {
		return new SDK();
	}

	/**
	 * Returns the folder of the SDK's documentation, or null when none is set.
	 */
	public String getDocsFolder() {
		return System.getProperty(DOCS_FOLDER_PROPERTY);
	}
}
