/*
 * Stand-in for the webOS SDK library's exclusion list of Eclipse's project metadata.
 */
package com.belraria.webos.tools.packager;

public class EclipseExclusions implements ExclusionFilter.Exclusions {

	public String[] getPatterns() {
		return new String[] { ".project", ".settings", ".classpath", ".externalToolBuilders" };
	}
}
