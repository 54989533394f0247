package com.belraria.pdt.debug.core.model;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunch;

/**
 * The process of a remote debug launch.
 */
public class RemoteDebugProcess extends DebugProcess {

	/**
	 * Adds nothing to DebugProcess; all behaviour comes from there.
	 */
	public RemoteDebugProcess(ILaunch launch, String label) throws CoreException {
		super(launch, label);
	}

}
