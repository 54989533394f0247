/*
 * Stand-in for the webOS SDK library's description of an app running on a device.
 */
package com.belraria.webos.tools.appmanager;

public class RunningAppInfo {

	private final String appId;
	private final int[] processIds;

	RunningAppInfo(String appId, int[] processIds) {
		this.appId = appId;
		this.processIds = processIds;
	}

	public String getAppId() {
		return appId;
	}

	public int[] getProcessIds() {
		return processIds;
	}
}
