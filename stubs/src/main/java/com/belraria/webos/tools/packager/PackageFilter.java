/*
 * Stand-in for the webOS SDK library's packaging filter: decides which files of a source
 * folder go into a package.
 */
package com.belraria.webos.tools.packager;

public interface PackageFilter {

	/**
	 * @param relativePath the file's path in its source folder, '/'-separated
	 */
	boolean accept(String relativePath);
}
