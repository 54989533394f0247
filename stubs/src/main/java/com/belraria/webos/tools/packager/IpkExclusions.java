/*
 * Stand-in for the webOS SDK library's exclusion list of packages built before.
 */
package com.belraria.webos.tools.packager;

public class IpkExclusions implements ExclusionFilter.Exclusions {

	public String[] getPatterns() {
		return new String[] { "*.ipk" };
	}
}
