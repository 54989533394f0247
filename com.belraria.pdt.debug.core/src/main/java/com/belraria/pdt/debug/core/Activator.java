/*
 * Bundle activator for the debug core plug-in that keeps the singleton instance, the shared error
 * handler and a map from session id to debug session. Each of the three factory methods builds a
 * different kind of session, registers it under its own id and returns it. The source cache and
 * the launch delegate later find that session by id through getDebugSession. Both start and stop
 * clear the on-disk and workspace source caches, so remote sources cached by an earlier run are
 * removed.
 */
package com.belraria.pdt.debug.core;

import com.belraria.pdt.core.util.ErrorHandler;
import com.belraria.pdt.debug.core.model.IDebugSession;
import com.belraria.pdt.debug.core.model.LaunchDebugSession;
import com.belraria.pdt.debug.core.model.PackageInstallLaunchDebugSession;
import com.belraria.pdt.debug.core.model.RemoteDebugSession;
import com.belraria.webos.device.DeviceConnection;
import com.belraria.webos.tools.packager.PackageConfig;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Plugin;
import org.json.JSONObject;
import org.osgi.framework.BundleContext;

public class Activator extends Plugin {

	public static final String		PLUGIN_ID	= "com.belraria.pdt.debug.core";			//$NON-NLS-1$

	/**
	 * Set only between start and stop and null otherwise, so callers of getDefault must run while
	 * the bundle is active.
	 */
	private static Activator		plugin;

	private static ErrorHandler		errorHandler	= new ErrorHandler(PLUGIN_ID);

	/**
	 * Keyed by IDebugSession.getId(); a session whose id is already present replaces the earlier
	 * entry.
	 */
	private Map<String, IDebugSession>	sessionMap;

	public Activator() {
		sessionMap = new HashMap<String, IDebugSession>();
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext )
	 */
	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;

		// Attaches the plug-in log to the static handler; stop detaches it again by passing null.
		errorHandler.setLog(getLog());
		flushDebugCache();
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext )
	 */
	@Override
	public void stop(BundleContext context) throws Exception {
		errorHandler.setLog(null);
		flushDebugCache();
		plugin = null;
		super.stop(context);
	}

	public static Activator getDefault() {
		return plugin;
	}

	public static ErrorHandler errorHandler() {
		return errorHandler;
	}

	/**
	 * Removes the hidden debug workspace project and the whole .debugCache folder under the state
	 * location, for all sessions at once.
	 */
	private void flushDebugCache() {
		IPath stateLoc = this.getStateLocation();
		DebugSourceCache.purgeAllCaches(stateLoc);
	}

	/**
	 * Returns a new handle on each call. It only computes the path
	 * stateLocation/.debugCache/<sessionId> and creates nothing until a download or purge.
	 */
	public DebugSourceCache getDebugCache(String sessionId) {
		return new DebugSourceCache(this.getStateLocation(), sessionId);
	}

	/**
	 * Returns null for an id that was never registered.
	 */
	public IDebugSession getDebugSession(String id) {
		return sessionMap.get(id);
	}

	public IDebugSession launchApp(DeviceConnection device, PackageConfig config, String appId, JSONObject params, boolean inspect) throws CoreException {
		IDebugSession session = new PackageInstallLaunchDebugSession(device, config, appId, params, inspect);
		sessionMap.put(session.getId(), session);
		return session;
	}

	public IDebugSession launchApp(DeviceConnection device, String appId, JSONObject params, boolean inspect) throws CoreException {
		IDebugSession session = new LaunchDebugSession(device, appId, params, inspect);
		sessionMap.put(session.getId(), session);
		return session;
	}

	public IDebugSession createDebugSession(DeviceConnection device, int portNumber, String appId) throws IOException {
		IDebugSession session = new RemoteDebugSession(device, portNumber, appId);
		sessionMap.put(session.getId(), session);
		return session;
	}
}
