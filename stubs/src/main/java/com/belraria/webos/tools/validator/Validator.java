/*
 * Stand-in for the webOS SDK library's validator of app and scene attributes.
 */
package com.belraria.webos.tools.validator;

import java.util.regex.Pattern;

public class Validator {

	private static final Pattern APP_ID = Pattern.compile("[a-z0-9][a-z0-9-]*(\\.[a-z0-9][a-z0-9-]*)+");
	private static final Pattern VERSION = Pattern.compile("(0|[1-9]\\d*)\\.(0|[1-9]\\d*)\\.(0|[1-9]\\d*)");
	private static final Pattern SCENE_NAME = Pattern.compile("[A-Za-z][A-Za-z0-9_]*");

	/** A title is any text that is not blank and holds no control characters. */
	public boolean validAppTitle(String title) {
		return isText(title);
	}

	/** An id is a reverse domain name of lower-case letters, digits and dashes. */
	public boolean validAppId(String id) {
		return id != null && APP_ID.matcher(id).matches();
	}

	/** A package version is major.minor.revision, plain numbers. */
	public boolean validPackageVersion(String version) {
		return version != null && VERSION.matcher(version).matches();
	}

	public boolean validAppVendor(String vendor) {
		return isText(vendor);
	}

	/** A scene name starts with a letter and holds letters, digits and underscores. */
	public boolean validSceneName(String name) {
		return name != null && SCENE_NAME.matcher(name).matches();
	}

	private static boolean isText(String s) {
		if (s == null || s.trim().length() == 0) {
			return false;
		}
		for (int i = 0; i < s.length(); i++) {
			if (Character.isISOControl(s.charAt(i))) {
				return false;
			}
		}
		return true;
	}
}
