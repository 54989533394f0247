/*
 * Stand-in for the webOS SDK library's exclusion filter: leaves out the files that one of
 * its exclusion lists names. A pattern is a glob; one without '/' is matched against each
 * name in the file's path, one with '/' against the whole path.
 */
package com.belraria.webos.tools.packager;

import java.nio.file.FileSystems;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ExclusionFilter implements PackageFilter {

	public interface Exclusions {
		String[] getPatterns();
	}

	private final List<Exclusions> exclusions = new ArrayList<Exclusions>();
	private boolean caseInsensitive;

	public ExclusionFilter(Exclusions[] exclusions) {
		this.exclusions.addAll(Arrays.asList(exclusions));
	}

	public void addExclusion(Exclusions exclusion) {
		exclusions.add(exclusion);
	}

	public void treatAsCaseInsensitive(boolean caseInsensitive) {
		this.caseInsensitive = caseInsensitive;
	}

	public boolean accept(String relativePath) {
		String path = caseInsensitive ? relativePath.toLowerCase() : relativePath;
		for (Exclusions list : exclusions) {
			for (String pattern : list.getPatterns()) {
				String glob = caseInsensitive ? pattern.toLowerCase() : pattern;
				if (glob.indexOf('/') >= 0 ? matches(glob, path) : matchesName(glob, path)) {
					return false;
				}
			}
		}
		return true;
	}

	private static boolean matchesName(String glob, String path) {
		for (String name : path.split("/")) {
			if (matches(glob, name)) {
				return true;
			}
		}
		return false;
	}

	private static boolean matches(String glob, String path) {
		return FileSystems.getDefault().getPathMatcher("glob:" + glob).matches(Paths.get(path));
	}
}
