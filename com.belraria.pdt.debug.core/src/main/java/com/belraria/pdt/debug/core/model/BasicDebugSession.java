package com.belraria.pdt.debug.core.model;

import com.belraria.webos.device.DeviceConnection;
import com.belraria.webos.tools.appmanager.AppManager;
import com.belraria.webos.tools.appmanager.RunningAppInfo;
import com.belraria.webos.tools.logger.AppLogStream;
import com.belraria.webos.tools.logger.LogManager;
import com.belraria.webos.tools.util.DisplayUtil;

import java.io.IOException;

import org.json.JSONObject;

/**
 * Basic launch object used to start/stop an app on a device.
 */
@SuppressWarnings("restriction")
public class BasicDebugSession implements IDebugSession {

	private DeviceConnection connection;
	private String appId;
	private JSONObject params;

	/**
	 * Turns the display on, launches the app, then optionally attaches the inspector; an
	 * IOException from any step escapes, so no session is built.
	 */
	public BasicDebugSession(DeviceConnection connection, String appId, JSONObject params, boolean inspect) throws IOException {
		this.connection = connection;
		this.appId = appId;
		this.params = params;

		// make sure the display is on before launching the app
		DisplayUtil displayUtil = new DisplayUtil(connection);
		displayUtil.setDisplayState(true);

		AppManager appManager = new AppManager(connection);
		appManager.launchApp(appId, true, params);
		if (inspect) {
			// Inspection is skipped silently when the app is not found running right after launch.
			RunningAppInfo appInfo = appManager.findRunningApp(appId);
			if (appInfo != null) {
				// Only the first listed process of the app is inspected.
				appManager.inspectApp(appInfo, appInfo.getProcessIds()[0]);
			}
		}
	}

	public DeviceConnection getConnection() {
		return connection;
	}

	public String getId() {
		// always null for basic debug session
		return null;
	}

	public String getAppId() {
		return appId;
	}

	public void terminate() {
		AppManager appManager = new AppManager(connection);
		try {
			// Close failures are swallowed so terminate() never throws.
			appManager.closeApp(appId);
		} catch (IOException e) {
			// failure to close the app is ignored
		}
	}

	public AppLogStream getLog() throws IOException {
		LogManager logManager = new LogManager(connection);
		return logManager.getLogs(appId, true);
	}

	/**
	 * Listeners are not kept, so none is ever told of termination.
	 */
	public void addListener(IDebugSessionListener listener) {
		// don't do anything here.
	}

	public void removeListener(IDebugSessionListener listener) {
		// don't do anything here
	}

}
