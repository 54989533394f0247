/*
 * Stand-in for the webOS SDK library's filter list: a file passes when every filter accepts it.
 */
package com.belraria.webos.tools.packager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FilterContainer implements PackageFilter {

	private final List<PackageFilter> filters = new ArrayList<PackageFilter>();

	public FilterContainer(PackageFilter[] filters) {
		this.filters.addAll(Arrays.asList(filters));
	}

	public void addFilter(PackageFilter filter) {
		filters.add(filter);
	}

	public boolean accept(String relativePath) {
		for (PackageFilter filter : filters) {
			if (!filter.accept(relativePath)) {
				return false;
			}
		}
		return true;
	}
}
