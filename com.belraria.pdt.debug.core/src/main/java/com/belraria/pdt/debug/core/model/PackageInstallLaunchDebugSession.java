/*
 * Prepares the app before it is launched. install is evaluated as the argument of the super
 * constructor, so the package is built and installed on the device before LaunchDebugSession
 * starts its session. A failure stops the launch with a CoreException carrying the app id.
 */
package com.belraria.pdt.debug.core.model;

import com.belraria.pdt.debug.core.DebugUtil;
import com.belraria.webos.device.DeviceConnection;
import com.belraria.webos.tools.packagemanager.PackageManager;
import com.belraria.webos.tools.packager.PackageConfig;
import com.belraria.webos.tools.packager.Packager;

import java.io.File;
import java.io.IOException;

import org.eclipse.core.runtime.CoreException;
import org.json.JSONObject;

/**
 * Packages the projects of a launch, installs the package on the device, then launches the app.
 */
public class PackageInstallLaunchDebugSession extends LaunchDebugSession {

	public PackageInstallLaunchDebugSession(DeviceConnection connection, PackageConfig config, String appId, JSONObject params, boolean inspect) throws CoreException {
		super(install(connection, config, appId), appId, params, inspect);
	}

	private static DeviceConnection install(DeviceConnection connection, PackageConfig config, String appId) throws CoreException {
		File ipk = null;
		try {
			// The temp file is named from the app id: com.example.hello gives com.example.hello_
			// followed by a generated part and .ipk. The finally block deletes it whether
			// installing succeeds or fails.
			ipk = File.createTempFile(appId + "_", ".ipk");
			new Packager().createPackage(config, ipk);
			new PackageManager(connection).installPackage(ipk);
			return connection;
		} catch (IOException e) {
			throw DebugUtil.newCoreException(e, "cannot install " + appId + ": " + e.getMessage());
		} finally {
			if (ipk != null) {
				ipk.delete();
			}
		}
	}
}
