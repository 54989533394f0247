/*
 * Computes the source path for a launch configuration as a single DebugSourceContainer named after
 * the configuration; that container finds nothing itself, so resolution goes through the
 * participant.
 */
package com.belraria.pdt.debug.core;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.sourcelookup.ISourceContainer;
import org.eclipse.debug.core.sourcelookup.ISourcePathComputer;

public class SourcePathComputer implements ISourcePathComputer {

	/**
	 * Constructor for SourcePathComputer
	 */
	public SourcePathComputer() {
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.debug.core.sourcelookup.ISourcePathComputer#getId()
	 */
	public String getId() {
		return IDebugConstants.SOURCE_PATH_COMPUTER_ID;
	}
	

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.debug.core.sourcelookup.ISourcePathComputer# computeSourceContainers(org.eclipse.debug.core.ILaunchConfiguration, org.eclipse.core.runtime.IProgressMonitor)
	 */
	public ISourceContainer[] computeSourceContainers(ILaunchConfiguration configuration, IProgressMonitor monitor) throws CoreException {
		
		// Although the variable is called sessionId, it holds the launch configuration's name,
		// which becomes the container's name and memento.
		String sessionId = configuration.getName();
		ISourceContainer container = new DebugSourceContainer(sessionId);
				
		return new ISourceContainer[] { container };
	}

}
