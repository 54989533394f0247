/*
 * Stand-in for the webOS SDK library's exclusion list of version control folders and files.
 */
package com.belraria.webos.tools.packager;

public class VersionControlExclusions implements ExclusionFilter.Exclusions {

	public String[] getPatterns() {
		return new String[] { ".git", ".gitignore", ".svn", "CVS", ".cvsignore", ".hg", ".bzr" };
	}
}
