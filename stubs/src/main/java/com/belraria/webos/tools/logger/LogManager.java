/*
 * Stand-in for the webOS SDK library's log reader of a device.
 */
package com.belraria.webos.tools.logger;

import java.io.IOException;

import com.belraria.webos.device.DeviceConnection;

public class LogManager {

	private final DeviceConnection connection;

	public LogManager(DeviceConnection connection) {
		this.connection = connection;
	}

	/**
	 * The log entries of an app, from the start of the device log.
	 *
	 * @param follow wait for new entries at the end of the log
	 */
	public AppLogStream getLogs(String appId, boolean follow) throws IOException {
		return new AppLogStream(connection.getState().getLogFile(), appId, follow);
	}
}
