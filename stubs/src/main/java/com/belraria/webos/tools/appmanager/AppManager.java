/*
 * Stand-in for the webOS SDK library's app manager: launches, inspects, closes and lists
 * the apps of the device stand-in. Installed apps are the folders under
 * /usr/palm/applications on the device that hold an appinfo.json.
 */
package com.belraria.webos.tools.appmanager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

import com.belraria.webos.device.DeviceConnection;
import com.belraria.webos.tools.packagemanager.AppInfo;

public class AppManager {

	public static final String APPS_PATH = "/usr/palm/applications";

	private final DeviceConnection connection;

	public AppManager(DeviceConnection connection) {
		this.connection = connection;
	}

	/**
	 * Launches an installed app with the given parameters.
	 *
	 * @param relaunch when false an app that is running already is left as it is
	 */
	public void launchApp(String appId, boolean relaunch, JSONObject params) throws IOException {
		if (!new File(connection.getFile(APPS_PATH), appId + "/appinfo.json").exists()) {
			throw new IOException("app " + appId + " is not installed");
		}
		if (relaunch || findRunningApp(appId) == null) {
			connection.getState().launch(appId, params != null ? params.toString() : "{}");
		}
	}

	public RunningAppInfo findRunningApp(String appId) throws IOException {
		Integer pid = connection.getState().getProcessId(appId);
		return pid == null ? null : new RunningAppInfo(appId, new int[] { pid });
	}

	public void inspectApp(RunningAppInfo app, int processId) throws IOException {
		connection.getState().inspect(app.getAppId(), processId);
	}

	public void closeApp(String appId) throws IOException {
		if (!connection.getState().close(appId)) {
			throw new IOException("app " + appId + " is not running");
		}
	}

	public AppInfo[] listApps() throws IOException {
		List<AppInfo> apps = new ArrayList<AppInfo>();
		File[] folders = connection.getFile(APPS_PATH).listFiles();
		if (folders != null) {
			Arrays.sort(folders);
			for (File folder : folders) {
				if (new File(folder, "appinfo.json").exists()) {
					apps.add(new AppInfo(folder.getName()));
				}
			}
		}
		return apps.toArray(new AppInfo[apps.size()]);
	}
}
