/*
 * Stand-in for the webOS SDK library's filter of hidden files: leaves out every file whose
 * path has a name starting with '.'.
 */
package com.belraria.webos.tools.packager;

public class HiddenFilesFilter implements PackageFilter {

	public boolean accept(String relativePath) {
		for (String name : relativePath.split("/")) {
			if (name.startsWith(".")) {
				return false;
			}
		}
		return true;
	}
}
