/*
 * Stand-in for the webOS SDK library's user exclusion list: the patterns of a file, one a
 * line ('#' starts a comment). With no file, the list is the setting webos.package.exclusions
 * (a system property naming such a file), or empty.
 */
package com.belraria.webos.tools.packager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class FileExclusions implements ExclusionFilter.Exclusions {

	public static final String EXCLUSIONS_PROPERTY = "webos.package.exclusions";

	private final String[] patterns;

	public FileExclusions() {
		this(System.getProperty(EXCLUSIONS_PROPERTY) != null ? new File(System.getProperty(EXCLUSIONS_PROPERTY)) : null);
	}

	public FileExclusions(File file) {
		List<String> list = new ArrayList<String>();
		if (file != null && file.exists()) {
			try {
				for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
					line = line.trim();
					if (line.length() > 0 && !line.startsWith("#")) {
						list.add(line);
					}
				}
			} catch (IOException e) {
				// an unreadable list excludes nothing
			}
		}
		patterns = list.toArray(new String[list.size()]);
	}

	public String[] getPatterns() {
		return patterns;
	}
}
