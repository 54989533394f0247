/*
 * Stand-in for the webOS SDK library's display control of a device.
 */
package com.belraria.webos.tools.util;

import java.io.IOException;

import com.belraria.webos.device.DeviceConnection;

public class DisplayUtil {

	private final DeviceConnection connection;

	public DisplayUtil(DeviceConnection connection) {
		this.connection = connection;
	}

	public void setDisplayState(boolean on) throws IOException {
		connection.getState().setDisplayOn(on);
	}
}
