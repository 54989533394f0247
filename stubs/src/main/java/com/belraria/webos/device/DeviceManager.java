/*
 * Stand-in for the webOS SDK library's device list. The devices are those of the device
 * stand-in: the setting webos.devices (a system property) names a file whose lines
 * "name = folder" give each device and its folder; the first is the default device. With no
 * setting there is one device, "emulator", in the folder .webos-emulator of the user's home.
 */
package com.belraria.webos.device;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class DeviceManager {

	public static final String DEVICES_PROPERTY = "webos.devices";

	private final List<Device> devices = new ArrayList<Device>();

	public DeviceManager() {
		String setting = System.getProperty(DEVICES_PROPERTY);
		if (setting == null) {
			devices.add(new Device("emulator", new File(System.getProperty("user.home"), ".webos-emulator")));
			return;
		}
		try {
			for (String line : Files.readAllLines(new File(setting).toPath(), StandardCharsets.UTF_8)) {
				int eq = line.indexOf('=');
				if (eq > 0 && !line.trim().startsWith("#")) {
					devices.add(new Device(line.substring(0, eq).trim(), new File(line.substring(eq + 1).trim())));
				}
			}
		} catch (IOException e) {
			// no devices
		}
	}

	public Device[] getAllDevices() throws IOException {
		return devices.toArray(new Device[devices.size()]);
	}

	public Device getDefaultDevice() throws IOException {
		return devices.isEmpty() ? null : devices.get(0);
	}

	/**
	 * Returns the first device whose name or id is the given one, or null.
	 */
	public Device getFirstMatch(String nameOrId) throws IOException {
		for (Device device : devices) {
			if (device.getName().equals(nameOrId) || device.getId().equals(nameOrId)) {
				return device;
			}
		}
		return null;
	}
}
