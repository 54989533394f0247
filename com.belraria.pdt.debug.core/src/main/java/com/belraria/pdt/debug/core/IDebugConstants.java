/*
 * Shared ids and attribute keys for the debug plug-in; it extends the launch constants so one
 * interface gives access to both.
 */
package com.belraria.pdt.debug.core;

import com.belraria.pdt.debug.core.launch.ILaunchConstants;

public interface IDebugConstants extends ILaunchConstants {

	
    /**
     * Launch attribute written by RemoteDebugLaunchDelegate and matched by DebugUtil.getLaunch to
     * tie a launch to its session.
     */
    public static final String DEBUG_SESSION_ID_LAUNCH_ATTR = "com.belraria.pdt.core.launch.sessionId"; //$NON-NLS-1$
	
	/**
	 * Default debugger port number.
	 */
	public static final int			DEFAULT_PORT = 5858;
	
    public static final String SOURCE_LOCATOR_ID = "com.belraria.pdt.debug.core.sourceLocator"; //$NON-NLS-1$

    public static final String SOURCE_CONTAINER_TYPE_ID = "com.belraria.pdt.debug.core.sourceContainer"; //$NON-NLS-1$
	public static final String SOURCE_PATH_COMPUTER_ID = "com.belraria.pdt.debug.core.sourcePathComputer"; //$NON-NLS-1$
	
	public static final String DEBUG_FILE_PATH_ATTR = "com.belraria.pdt.debug.core.filepath"; //$NON-NLS-1$

	
	public static final String BREAKPOINT_ID 	= "com.belraria.pdt.debug.core.jsBreakpoint"; //$NON-NLS-1$
	public static final String BREAKPOINT_MARKER_ID = "com.belraria.pdt.debug.core.jsBreakpointMarker"; //$NON-NLS-1$
	/**
	 * Resolves to com.belraria.pdt.debug.core.jsBreakpoint.marker.sourcePath.
	 */
	public static final String MARKER_ATTRIBUTE_SOURCEPATH = BREAKPOINT_ID + ".marker.sourcePath";
	
	/**
	 * Launch configuration key read as an int with default 0, a value the launch delegate rejects.
	 */
	public static final String PORT_NUMBER = "com.belraria.pdt.core.portNumber";
	
}
