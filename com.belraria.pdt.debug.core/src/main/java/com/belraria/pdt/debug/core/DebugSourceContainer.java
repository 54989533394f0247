/*
 * Source container that holds only a name, which is also its memento; its own lookup finds
 * nothing, so the participant supplies source elements for stack frames.
 */
package com.belraria.pdt.debug.core;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.sourcelookup.ISourceContainerType;
import org.eclipse.debug.core.sourcelookup.containers.AbstractSourceContainer;

public class DebugSourceContainer extends AbstractSourceContainer {

	private static final Object[] EMPTY_ELEMENTS = new Object[0];
	
	private String name;

	public DebugSourceContainer(String name) {
		this.name = name;
	}
	
	
	public String getName() {
		return name;
	}


	/**
	 * Returns the name unchanged, without escaping any path separators.
	 */
	public String getNameAsPathSegment() {
		return name;
	}


	@Override
	public ISourceContainerType getType() {
		return getSourceContainerType(IDebugConstants.SOURCE_CONTAINER_TYPE_ID); 
	}


	@Override
	public Object[] findSourceElements(String name) throws CoreException {
		// The same shared empty array is returned for every name.
		return EMPTY_ELEMENTS;
	}

}
