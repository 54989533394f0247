/*
 * Sets up, once when the class loads, a temporary folder with a device list naming an emulator
 * folder and a phone folder, and points DeviceManager at that list through its system property.
 * Every helper relies on that setup: device looks devices up by name, log reads a device's
 * messages file, project writes files into a Palm project, and config makes an unsaved launch
 * configuration.
 */
package com.belraria.pdt.tests;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;

import com.belraria.webos.device.Device;
import com.belraria.webos.device.DeviceManager;

/**
 * The device stand-in set up for the tests: two devices in a temporary folder, named by the
 * webos.devices setting, and app projects to put on them.
 */
public class Devices {

	public static final File ROOT;

	static {
		try {
			// A fresh folder on each run, so both devices start empty; each list line maps a
			// device name to a folder under it.
			ROOT = Files.createTempDirectory("webos-devices").toFile();
			File list = new File(ROOT, "devices.txt");
			Files.write(list.toPath(), ("emulator = " + new File(ROOT, "emulator") + "\nphone = " + new File(ROOT, "phone") + "\n")
					.getBytes(StandardCharsets.UTF_8));
			// Set in the static block so it is in place before the first lookup, since calling
			// device loads this class.
			System.setProperty(DeviceManager.DEVICES_PROPERTY, list.getPath());
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public static Device device(String name) throws IOException {
		return new DeviceManager().getFirstMatch(name);
	}

	public static String log(String name) throws IOException {
		File log = new File(device(name).getRoot(), "var/log/messages");
		// A device that has logged nothing yet has no messages file, which reads as empty text.
		return log.exists() ? new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8) : "";
	}

	/** A Palm project holding the given files (path, content). */
	public static IProject project(String name, Map<String, String> files) throws Exception {
		IProject project = UiTestUtil.palmProject(name);
		for (Map.Entry<String, String> file : files.entrySet()) {
			IFile target = project.getFile(file.getKey());
			// Files are written straight to disk with their parent folders made; the refresh below
			// is what brings them into the workspace.
			File local = target.getLocation().toFile();
			local.getParentFile().mkdirs();
			Files.write(local.toPath(), file.getValue().getBytes(StandardCharsets.UTF_8));
		}
		project.refreshLocal(IProject.DEPTH_INFINITE, null);
		return project;
	}

	public static ILaunchConfigurationWorkingCopy config(String type, String name) throws Exception {
		// With a null container the configuration is stored locally once saved; until doSave the
		// copy exists only in memory.
		return DebugPlugin.getDefault().getLaunchManager().getLaunchConfigurationType(type).newInstance(null, name);
	}
}
