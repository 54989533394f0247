/*
 * Stand-in for the webOS SDK library's description of an app installed on a device.
 */
package com.belraria.webos.tools.packagemanager;

public class AppInfo {

	private final String id;

	public AppInfo(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}
}
