/*
 * Activates the UI plug-in: start publishes the running instance through getDefault and connects
 * the shared error handler to this plug-in's log, and stop undoes both.
 */
package com.belraria.pdt.ui;

import com.belraria.pdt.core.util.ErrorHandler;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class UIPlugin extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "com.belraria.pdt.ui";

	private static UIPlugin plugin;

	/**
	 * Created at class load, so errorHandler() returns the same object before start and after
	 * stop; it has a log only while the plug-in is started.
	 */
	private static ErrorHandler errorHandler = new ErrorHandler(PLUGIN_ID);
	
	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;

		errorHandler.setLog(getLog());
	}
	
	@Override
	public void stop(BundleContext context) throws Exception {
		// Detaches the log and clears the instance before super.stop, the reverse of the order
		// used in start.
		errorHandler.setLog(null);

		plugin = null;
		super.stop(context);
	}

	public static UIPlugin getDefault() {
		return plugin;
	}

	/**
	 * Returns a shared error handler that writes errors to the plug-in's {@link org.eclipse.core.runtime.ILog}.
	 */
	public static ErrorHandler errorHandler() {
		return errorHandler;
	}

}
