/*
 * Stand-in for the webOS SDK library's packager. A package here is a zip file whose entries
 * are the device paths the files install to: an app's folder (appinfo.json) goes to
 * usr/palm/applications/<id>, a service's (services.json) to usr/palm/services/<id>, an
 * account's (account-template.json) to usr/palm/accounts/<templateId>, a package
 * description's (packageinfo.json) to usr/palm/packages/<id>.
 */
package com.belraria.webos.tools.packager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONException;

import com.belraria.webos.util.JsonUtil;

public class Packager {

	private static final String[][] KINDS = {
		{ "appinfo.json", "id", "usr/palm/applications/" },
		{ "services.json", "id", "usr/palm/services/" },
		{ "account-template.json", "templateId", "usr/palm/accounts/" },
		{ "packageinfo.json", "id", "usr/palm/packages/" },
	};

	/**
	 * Writes the package of the configuration into the given file.
	 */
	public void createPackage(PackageConfig config, File ipk) throws IOException {
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(ipk))) {
			for (Map.Entry<File, PackageFilter> source : config.getSources().entrySet()) {
				Path root = source.getKey().toPath();
				String target = installPath(source.getKey());
				List<Path> files;
				try (Stream<Path> walk = Files.walk(root)) {
					files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
				}
				for (Path file : files) {
					String relative = root.relativize(file).toString().replace(File.separatorChar, '/');
					if (source.getValue().accept(relative)) {
						zip.putNextEntry(new ZipEntry(target + relative));
						Files.copy(file, zip);
						zip.closeEntry();
					}
				}
			}
		}
	}

	/**
	 * The device folder a source folder installs to, ending in '/'.
	 */
	private static String installPath(File source) throws IOException {
		for (String[] kind : KINDS) {
			File descriptor = new File(source, kind[0]);
			if (descriptor.exists()) {
				try {
					return kind[2] + JsonUtil.readJSONObject(descriptor).getString(kind[1]) + "/";
				} catch (JSONException e) {
					throw new IOException("cannot read " + descriptor, e);
				}
			}
		}
		return KINDS[0][2] + source.getName() + "/";
	}
}
