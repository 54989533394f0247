/*
 * Stand-in for the webOS SDK library's package configuration: the source folders of a
 * package, each with the filter that picks its files.
 */
package com.belraria.webos.tools.packager;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

public class PackageConfig {

	private final Map<File, PackageFilter> sources = new LinkedHashMap<File, PackageFilter>();

	public void addSource(File folder, PackageFilter filter) {
		sources.put(folder, filter);
	}

	public Map<File, PackageFilter> getSources() {
		return sources;
	}
}
