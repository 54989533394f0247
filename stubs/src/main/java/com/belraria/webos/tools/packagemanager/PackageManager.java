/*
 * Stand-in for the webOS SDK library's package installer: unpacks a package made by the
 * Packager into the device stand-in's folder, replacing what those folders held before.
 */
package com.belraria.webos.tools.packagemanager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import com.belraria.webos.device.DeviceConnection;

public class PackageManager {

	private final DeviceConnection connection;

	public PackageManager(DeviceConnection connection) {
		this.connection = connection;
	}

	public void installPackage(File ipk) throws IOException {
		Set<String> replaced = new HashSet<String>();
		try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(ipk.toPath()))) {
			for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
				String[] segments = entry.getName().split("/");
				String folder = String.join("/", segments[0], segments[1], segments[2], segments[3]);
				if (replaced.add(folder)) {
					delete(connection.getFile(folder));
				}
				File file = connection.getFile(entry.getName());
				file.getParentFile().mkdirs();
				Files.copy(zip, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		connection.getState().log("PackageManager", "info", "Installed " + ipk.getName());
	}

	private static void delete(File folder) throws IOException {
		if (folder.exists()) {
			try (Stream<java.nio.file.Path> walk = Files.walk(folder.toPath())) {
				for (java.nio.file.Path path : (Iterable<java.nio.file.Path>) walk.sorted(Comparator.reverseOrder())::iterator) {
					Files.delete(path);
				}
			}
		}
	}
}
