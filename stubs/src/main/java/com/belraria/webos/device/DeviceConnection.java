/*
 * Stand-in for a connection to a webOS device. The device stand-in lives on this machine:
 * its file system is the device's folder, its state is kept by DeviceState, and its ports
 * are forwarded to loopback ports of this machine.
 */
package com.belraria.webos.device;

import java.io.File;
import java.io.IOException;

public class DeviceConnection {

	private final Device device;

	DeviceConnection(Device device) {
		this.device = device;
	}

	/**
	 * The file on the device at the given absolute device path.
	 */
	public File getFile(String devicePath) {
		return new File(device.getRoot(), devicePath);
	}

	public DeviceState getState() {
		return DeviceState.of(device.getRoot());
	}

	/**
	 * Forwards a port of the device to this machine and returns the loopback port to use.
	 */
	public int forwardPort(int devicePort) throws IOException {
		return getState().forwardPort(devicePort);
	}
}
