/*
 * Stand-in for the novacom device interface of the webOS SDK library: a device reached
 * through novacom, as far as the PDT plug-ins ask it.
 */
package com.belraria.novacom;

public interface INovacomDevice {

	public interface DeviceInfo {
		String getName();
	}

	DeviceInfo getDeviceInfo();
}
