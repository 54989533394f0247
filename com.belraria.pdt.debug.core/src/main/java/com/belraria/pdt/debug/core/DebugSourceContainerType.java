/*
 * Persists DebugSourceContainer instances by using the container name as the memento, so
 * createSourceContainer(getMemento(c)) rebuilds a container with the same name.
 */
package com.belraria.pdt.debug.core;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.sourcelookup.ISourceContainer;
import org.eclipse.debug.core.sourcelookup.containers.AbstractSourceContainerTypeDelegate;

public class DebugSourceContainerType extends AbstractSourceContainerTypeDelegate {

	
	@Override
	public ISourceContainer createSourceContainer(String memento) throws CoreException {
		return new DebugSourceContainer(memento);
	}

	@Override
	public String getMemento(ISourceContainer container) throws CoreException {
		// Because of the cast, only DebugSourceContainer instances can be saved; other container
		// kinds throw ClassCastException.
		return ((DebugSourceContainer) container).getName();
	}

}
