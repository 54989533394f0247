package com.belraria.pdt.debug.core.model;

import com.belraria.webos.device.DeviceConnection;
import com.belraria.webos.tools.appmanager.AppManager;
import com.belraria.webos.tools.internal.debugger.AppDebugSession;
import com.belraria.webos.tools.logger.AppLogStream;
import com.belraria.webos.tools.logger.LogManager;

import java.io.IOException;
import java.util.UUID;

/**
 * The debug session of a remote debug launch: the V8 debugger connection to a running app.
 */
public class RemoteDebugSession extends AppDebugSession implements IDebugSession {

	/**
	 * A random id per session, fixed for its lifetime.
	 */
	private final String id = UUID.randomUUID().toString();
	private final DeviceConnection connection;
	private final String appId;

	public RemoteDebugSession(DeviceConnection connection, int port, String appId) throws IOException {
		super(connection, port);
		this.connection = connection;
		this.appId = appId;
	}

	public DeviceConnection getConnection() {
		return connection;
	}

	public String getId() {
		return id;
	}

	public String getAppId() {
		return appId;
	}

	/**
	 * Closes the app on the device and ends the debugger connection.
	 */
	public void terminate() {
		try {
			new AppManager(connection).closeApp(appId);
		} catch (IOException e) {
			// the app is not running
		}
		// Runs even when closing the app failed, so the connection always ends.
		disconnect();
	}

	public AppLogStream getLog() throws IOException {
		// A new LogManager on each call.
		return new LogManager(connection).getLogs(appId, true);
	}

	public void addListener(IDebugSessionListener listener) {
		// terminations are reported through the session listeners
	}

	/**
	 * Nothing to remove, as addListener keeps no listeners.
	 */
	public void removeListener(IDebugSessionListener listener) {
	}
}
