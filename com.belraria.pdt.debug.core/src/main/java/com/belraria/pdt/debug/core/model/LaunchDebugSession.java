/*
 * Wraps a BasicDebugSession built from the device connection, app id, launch parameters and
 * inspect flag, and passes every connection, log, listener and terminate call on to it. Only the
 * session id is its own: a random UUID made once per instance.
 */
package com.belraria.pdt.debug.core.model;

import com.belraria.pdt.debug.core.DebugUtil;
import com.belraria.webos.device.DeviceConnection;
import com.belraria.webos.tools.logger.AppLogStream;

import java.io.IOException;
import java.util.UUID;

import org.eclipse.core.runtime.CoreException;
import org.json.JSONObject;

/**
 * The debug session of a Mojo app launch: a {@link BasicDebugSession} with a session id,
 * by which the launch and its log console find it.
 */
public class LaunchDebugSession implements IDebugSession {

	private final String id = UUID.randomUUID().toString();
	private final BasicDebugSession session;

	public LaunchDebugSession(DeviceConnection connection, String appId, JSONObject params, boolean inspect) throws CoreException {
		try {
			// An IOException from starting the session becomes a CoreException, so the launch code
			// handles one kind of failure.
			session = new BasicDebugSession(connection, appId, params, inspect);
		} catch (IOException e) {
			throw DebugUtil.newCoreException(e);
		}
	}

	public DeviceConnection getConnection() {
		return session.getConnection();
	}

	public String getId() {
		return id;
	}

	public String getAppId() {
		return session.getAppId();
	}

	public void terminate() {
		session.terminate();
	}

	public AppLogStream getLog() throws IOException {
		return session.getLog();
	}

	public void addListener(IDebugSessionListener listener) {
		session.addListener(listener);
	}

	public void removeListener(IDebugSessionListener listener) {
		session.removeListener(listener);
	}
}
