/*
 * Eclipse plug-in activator that owns a shared error handler, tests projects for the Palm nature
 * ID and lists those projects. start records the shared instance, may raise webOS tools logging
 * from debug options, and then attaches the plug-in log to the error handler. stop detaches that
 * log before anything else. Static callers such as AppUtil and the generators use hasPalmNature
 * and errorHandler() without the instance, so these work before start, with errors going to stderr
 * until the log is attached.
 */
package com.belraria.pdt.core;

import com.belraria.pdt.core.util.ErrorHandler;
import com.belraria.pdt.core.util.LogUtil;
import com.belraria.webos.device.DeviceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

public class CorePlugin extends Plugin {

	/**
	 * The plug-in ID.
	 */
	public static final String PLUGIN_ID = "com.belraria.pdt.core";

	/**
	 * The plug-in nature Id.
	 */
	public static final String PALM_NATURE_ID = "com.belraria.pdt.nature";

	/**
	 * The shared instance.
	 */

	private static CorePlugin plugin;

	/**
	 * Created at class load so that static helpers can report errors even when no activator has
	 * started.
	 */
	private static ErrorHandler errorHandler = new ErrorHandler(PLUGIN_ID);

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#start (org.osgi.framework.BundleContext )
	 */
	public void start(BundleContext context) throws Exception {
		super.start(context);

		plugin = this;

		// debugging support
		if (Platform.inDebugMode()) {
			String debugOption = Platform.getDebugOption(PLUGIN_ID + "/debug");
			if (debugOption != null && Boolean.valueOf(debugOption)) {
				// turn on webOS tools logging at the configured level
				String logLevel = Platform.getDebugOption(PLUGIN_ID + "/debug/webos-tools-logging");
				if (logLevel != null) {
					// The option value is upper-cased, so "fine", for example, parses as
					// Level.FINE. An unknown level name makes Level.parse throw, which aborts
					// start.
					LogUtil.setGlobalLogLevel(Level.parse(logLevel.toUpperCase()));
				}
			}
		}
		errorHandler.setLog(getLog());
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext context) throws Exception {
		// Detached before the instance is cleared, so that later errors fall back to stderr
		// instead of going to a stopped plug-in's log.
		errorHandler.setLog(null);
		plugin = null;
		super.stop(context);
	}

	/**
	 * Returns the shared instance.
	 */
	public static CorePlugin getDefault() {
		return plugin;
	}
	
	public DeviceManager getDeviceManager() {
		// A new manager is built on every call; nothing is cached here.
		return new DeviceManager();
	}

	public static boolean hasPalmNature(IProject project) {
		try {
			return project.hasNature(PALM_NATURE_ID);
		} catch (CoreException e) {
			errorHandler.log(e);
			return false;
		}
	}

	public IProject[] getPalmProjects() {
		List<IProject> palmProjects = new ArrayList<IProject>();
		// Closed projects make hasPalmNature log an error and return false, so they are left out
		// of the result.
		for ( IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects() ) {
			if (hasPalmNature(project)) {
				palmProjects.add(project);
			}
		}
		return palmProjects.toArray( new IProject[palmProjects.size()] );
	}

	public static ErrorHandler errorHandler() {
		return errorHandler;
	}
}
