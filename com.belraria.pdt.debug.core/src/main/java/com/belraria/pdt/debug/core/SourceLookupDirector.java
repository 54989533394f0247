/*
 * Source lookup director that accepts only this plug-in's container type, identifies itself with
 * SOURCE_LOCATOR_ID and asks for duplicate matches. It installs a single SourceLookupParticipant,
 * which resolves stack frames to remote source files.
 */
package com.belraria.pdt.debug.core;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.sourcelookup.AbstractSourceLookupDirector;
import org.eclipse.debug.core.sourcelookup.ISourceContainerType;
import org.eclipse.debug.core.sourcelookup.ISourceLookupParticipant;

public class SourceLookupDirector extends AbstractSourceLookupDirector {

	@Override
	public boolean supportsSourceContainerType(ISourceContainerType type) {
		return type.getId().equals(IDebugConstants.SOURCE_CONTAINER_TYPE_ID);
	}

	@Override
	public void initializeDefaults(ILaunchConfiguration configuration) throws CoreException {
		// The superclass defaults are applied first so that the id and the duplicate setting set
		// next take effect over them.
		super.initializeDefaults(configuration);
        setId(IDebugConstants.SOURCE_LOCATOR_ID);
		setFindDuplicates(true);
	}


	@Override
	public void initializeParticipants() {
		addParticipants(new ISourceLookupParticipant[] {new SourceLookupParticipant()});
	}
	
}
