package com.belraria.pdt.core.util;

import java.io.File;

/**
 * File system helpers.
 */
public class FileUtil {

	private FileUtil() {}

	/**
	 * Deletes a folder with everything in it. Returns whether it is gone.
	 */
	public static boolean rmdir(File dir) {
		// listFiles gives null for a non-directory or on an I/O error, and then only dir itself is
		// tried.
		File[] children = dir.listFiles();
		if (children != null) {
			for (File child : children) {
				if (child.isDirectory()) {
					rmdir(child);
				} else {
					// A failed child delete is ignored here; it shows up only in the final result.
					child.delete();
				}
			}
		}
		// True when dir is gone afterwards, including when it never existed.
		return dir.delete() || !dir.exists();
	}
}
