/*
 * Lookup participant that maps a JSFrame to its RemoteSourceFile: the file's name is the source
 * name and the file itself is the only source element. Other objects, and frames without a remote
 * file, fall back to the superclass search over the containers, where DebugSourceContainer returns
 * nothing. The remaining overrides only delegate to the superclass.
 */
package com.belraria.pdt.debug.core;

import com.belraria.pdt.debug.core.model.JSFrame;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.sourcelookup.AbstractSourceLookupParticipant;
import org.eclipse.debug.core.sourcelookup.ISourceContainer;
import org.eclipse.debug.core.sourcelookup.ISourceLookupDirector;

public class SourceLookupParticipant extends AbstractSourceLookupParticipant {

	@Override
	public void dispose() {
		super.dispose();
	}

	@Override
	protected ISourceContainer getDelegateContainer(ISourceContainer container) {
		return super.getDelegateContainer(container);
	}

	@Override
	protected ISourceLookupDirector getDirector() {
		return super.getDirector();
	}

	@Override
	protected ISourceContainer[] getSourceContainers() {
		return super.getSourceContainers();
	}

	@Override
	public void init(ISourceLookupDirector director) {
		super.init(director);
	}

	@Override
	public boolean isFindDuplicates() {
		return super.isFindDuplicates();
	}

	@Override
	public void sourceContainersChanged(ISourceLookupDirector director) {
		super.sourceContainersChanged(director);
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.debug.core.sourcelookup.AbstractSourceLookupParticipant# getSourceName(java.lang.Object)
	 */
	@Override
	public String getSourceName(Object object) throws CoreException {
		
		// Returns null for anything that is not a JSFrame with a remote file, rather than the
		// superclass result.
		if (object instanceof JSFrame) {
			RemoteSourceFile src = ((JSFrame) object).getRemoteFile();
			if (src != null)
				return src.getName();
		}
		return null;
	}


	/*
	 * (non-Javadoc)
	 * @see org.eclipse.debug.core.sourcelookup.AbstractSourceLookupParticipant# findSourceElements(java.lang.Object)
	 */
	@Override
	public Object[] findSourceElements(Object object) throws CoreException {
	
		if (object instanceof JSFrame) {
			RemoteSourceFile src = ((JSFrame) object).getRemoteFile();
			// Returning the RemoteSourceFile itself skips the container search entirely.
			if (src != null)
				return new Object[] { src };
		} 
		
		return super.findSourceElements(object);
	}

}
