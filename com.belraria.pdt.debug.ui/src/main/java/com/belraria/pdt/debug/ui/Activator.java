package com.belraria.pdt.debug.ui;

import com.belraria.pdt.core.util.ErrorHandler;
import com.belraria.pdt.debug.ui.console.LogConsoleManager;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class Activator extends AbstractUIPlugin 
{
	public static final String PLUGIN_ID = "com.belraria.pdt.debug.ui";

	// The shared instance
	private static Activator plugin;

	/**
	 * Created at class load, so errorHandler() never returns null; it writes to the plug-in log
	 * only between start and stop.
	 */
	private static ErrorHandler errorHandler = new ErrorHandler(PLUGIN_ID);
	
	// Manages the consoles used to log messages for app launches
	private LogConsoleManager consoleMgr;
	
	
	@Override
	public void start(BundleContext context) throws Exception 
	{
		super.start(context);
		plugin = this;
		errorHandler.setLog(getLog());
		consoleMgr = new LogConsoleManager();
	}

	@Override
	public void stop(BundleContext context) throws Exception 
	{
		// Teardown runs in reverse of start, ending with super.stop.
		errorHandler.setLog(null);
		consoleMgr.dispose();
		consoleMgr = null;
		plugin = null;
		super.stop(context);
	}

	/**
	 * Null before start and after stop.
	 */
	public static Activator getDefault() {
		return plugin;
	}


	/**
	 * Error/warning/log writer used by this plug-in.
	 * 
	 * @return A non-<code>null</code> writer.
	 */
	public static ErrorHandler errorHandler() {
		return errorHandler;
	}
}
