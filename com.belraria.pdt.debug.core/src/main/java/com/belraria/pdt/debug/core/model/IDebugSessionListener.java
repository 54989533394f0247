package com.belraria.pdt.debug.core.model;

/**
 * Interface for listeners of debug session events.
 */
public interface IDebugSessionListener {

	/**
	 * Called when a debug session has terminated
	 */
	public void terminated();
	
}
