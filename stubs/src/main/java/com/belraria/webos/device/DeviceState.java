/*
 * The webOS device stand-in: what a device keeps while it runs, for the device whose file
 * system is a folder of this machine. Launching, closing, inspecting and the display state
 * are recorded here and written to the device's log (var/log/messages in the folder), one
 * entry a line: time in microseconds, level, app id, file, line, message, tab-separated.
 */
package com.belraria.webos.device;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

import com.belraria.webos.tools.internal.debugger.DebuggerEndpoint;

public class DeviceState {

	public static final String LOG_PATH = "var/log/messages";

	private static final Map<File, DeviceState> states = new HashMap<File, DeviceState>();

	private final File root;
	private final Map<String, Integer> running = new HashMap<String, Integer>();
	private final Map<Integer, DebuggerEndpoint> ports = new HashMap<Integer, DebuggerEndpoint>();
	private int nextProcessId = 1000;

	private DeviceState(File root) {
		this.root = root;
	}

	static synchronized DeviceState of(File root) {
		DeviceState state = states.get(root);
		if (state == null) {
			state = new DeviceState(root);
			states.put(root, state);
		}
		return state;
	}

	public File getLogFile() {
		return new File(root, LOG_PATH);
	}

	public synchronized int launch(String appId, String params) throws IOException {
		Integer pid = running.get(appId);
		if (pid == null) {
			pid = nextProcessId++;
			running.put(appId, pid);
		}
		log(appId, "info", "Launched " + appId + " (process " + pid + ") with parameters " + params);
		return pid;
	}

	public synchronized Integer getProcessId(String appId) {
		return running.get(appId);
	}

	public synchronized void inspect(String appId, int processId) throws IOException {
		log(appId, "info", "Inspector enabled for process " + processId);
	}

	public synchronized boolean close(String appId) throws IOException {
		if (running.remove(appId) == null) {
			return false;
		}
		log(appId, "info", "Closed " + appId);
		return true;
	}

	public synchronized void setDisplayOn(boolean on) throws IOException {
		log("LunaSysMgr", "info", "Display " + (on ? "on" : "off"));
	}

	public synchronized void log(String appId, String level, String message) throws IOException {
		File log = getLogFile();
		log.getParentFile().mkdirs();
		long micros = System.currentTimeMillis() * 1000 + (System.nanoTime() / 1000) % 1000;
		try (Writer out = new FileWriter(log, true)) {
			out.write(micros + "\t" + level + "\t" + appId + "\t\t0\t" + message.replace('\n', ' ') + "\n");
		}
	}

	synchronized int forwardPort(int devicePort) throws IOException {
		DebuggerEndpoint endpoint = ports.get(devicePort);
		if (endpoint == null) {
			endpoint = new DebuggerEndpoint(new File(root, "usr/palm/applications"));
			ports.put(devicePort, endpoint);
		}
		return endpoint.getPort();
	}
}
