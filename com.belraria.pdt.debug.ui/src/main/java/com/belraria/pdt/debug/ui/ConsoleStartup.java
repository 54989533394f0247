package com.belraria.pdt.debug.ui;

import org.eclipse.ui.IStartup;

/**
 * Starts this plug-in with the workbench, so that its log console manager sees every
 * Mojo launch, also those started before any other PDT class was loaded.
 */
public class ConsoleStartup implements IStartup {

	/**
	 * Left empty on purpose: the workbench calling this method is enough.
	 */
	public void earlyStartup() {
		// loading this class started the plug-in's Activator
	}
}
