package com.belraria.pdt.debug.core.model;

import com.belraria.pdt.debug.core.IDebugConstants;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.core.model.LineBreakpoint;

/**
 * A breakpoint for a Javascript file.
 */

@SuppressWarnings("restriction")
public class JSBreakpoint extends LineBreakpoint {

	/**
	 * This public no-argument constructor lets the breakpoint manager recreate breakpoints from
	 * persisted markers.
	 */
	public JSBreakpoint() {
		super();
	}
	
	/**
	 * Create a new line breakpoint on the given resource at the given line
	 * number.
	 * 
	 * @param resource
	 * @param sourcePath
	 * @param lineNumber
	 * @throws CoreException
	 */
	public JSBreakpoint(final IResource resource, final String sourcePath, final int lineNumber) throws CoreException {
		// All marker changes run as one workspace operation, so listeners see a single change with
		// every attribute already set.
		IWorkspaceRunnable wr = new IWorkspaceRunnable() {
			public void run(IProgressMonitor monitor) throws CoreException {
				// create the marker
				IMarker marker = resource.createMarker(IDebugConstants.BREAKPOINT_MARKER_ID);
				setMarker(marker);
				
				marker.setAttribute(IBreakpoint.ENABLED, Boolean.TRUE);
				marker.setAttribute(IMarker.LINE_NUMBER, lineNumber);
				marker.setAttribute(IBreakpoint.ID, getModelIdentifier());
				marker.setAttribute(
						IMarker.MESSAGE,
						"Line Breakpoint: " + resource.getName() //$NON-NLS-1$
								+ " [line: " + lineNumber + "]"); //$NON-NLS-1$ //$NON-NLS-2$
				
				marker.setAttribute(IDebugConstants.MARKER_ATTRIBUTE_SOURCEPATH, sourcePath);
			}
		};
		// The rule from getMarkerRule guards the resource while the marker is created and filled
		// in.
		run(getMarkerRule(resource), wr);
	}
	
	/**
	 * @see org.eclipse.debug.core.model.IBreakpoint#getModelIdentifier()
	 */
	public String getModelIdentifier() {
		return IDebugConstants.DEBUG_MODEL_ID;
	}

	/**
	 * Return the source path of the Javascript file.
	 * 
	 * @return
	 */
	public String getSourcePath() {
		// Null when no marker is attached or the marker has no source path attribute.
		IMarker marker = getMarker();
		if (marker != null) {
			return marker.getAttribute(IDebugConstants.MARKER_ATTRIBUTE_SOURCEPATH, (String)null);
		}
		return null;
	}
	
	
}
