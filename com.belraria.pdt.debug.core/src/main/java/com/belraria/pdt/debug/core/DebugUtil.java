/*
 * Static helpers for the debug plug-in: finding the launch tagged with a debug session id, reading
 * a device's display name, and building a DebugException or CoreException with an ERROR status.
 * Every exception factory uses CorePlugin's id and DebugPlugin.INTERNAL_ERROR as the code. The
 * factories differ only in where the message and the cause come from.
 */
package com.belraria.pdt.debug.core;

import com.belraria.novacom.INovacomDevice;
import com.belraria.pdt.core.CorePlugin;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchManager;

public class DebugUtil {
	
	/**
	 * The private constructor keeps the class static-only.
	 */
	private DebugUtil() {}
	

    /**
     * Scans the launch manager's launches in order and returns the first whose session id
     * attribute, as set by RemoteDebugLaunchDelegate, equals the given id. Returns null if none
     * match or if the id is null.
     */
    public static ILaunch getLaunch(String sessionId) {
        
        ILaunchManager launchMgr = DebugPlugin.getDefault().getLaunchManager();        
        for (ILaunch launch : launchMgr.getLaunches()) {           
            String sessionAttr = launch.getAttribute(IDebugConstants.DEBUG_SESSION_ID_LAUNCH_ATTR);
            if (sessionAttr != null && sessionAttr.equals(sessionId)) {
                return launch;
            }
        }

        return null;
    }

    public static String getDeviceName(INovacomDevice device) {
        return device.getDeviceInfo().getName();
    }
    
    
    /**
     * The message is the cause's getMessage, which may be null.
     */
    public static DebugException newDebugException(Throwable e) {
        return new DebugException(new Status(IStatus.ERROR, CorePlugin.PLUGIN_ID,
                DebugPlugin.INTERNAL_ERROR, e.getMessage(), e));
    }


    /**
     * Only the message is attached; there is no cause.
     */
    public static DebugException newDebugException(String msg) {
        return new DebugException(new Status(IStatus.ERROR, CorePlugin.PLUGIN_ID,
                DebugPlugin.INTERNAL_ERROR, msg, null));  // $NON-NLS-1$
    }

    /**
     * The explicit message replaces the cause's own message, and the cause is still kept for its
     * stack trace.
     */
    public static DebugException newDebugException(Throwable e, String msg) {
        return new DebugException(new Status(IStatus.ERROR, CorePlugin.PLUGIN_ID, DebugPlugin.INTERNAL_ERROR,
                msg, e));
    }


    /**
     * CoreException counterparts of the three factories above, with the same status layout.
     */
    public static CoreException newCoreException(Throwable e) {
        return new CoreException(new Status(IStatus.ERROR, CorePlugin.PLUGIN_ID,
                DebugPlugin.INTERNAL_ERROR, e.getMessage(), e));
    }

    public static CoreException newCoreException(String msg) {
        return new CoreException(new Status(IStatus.ERROR, CorePlugin.PLUGIN_ID,
                DebugPlugin.INTERNAL_ERROR, msg, null));   // $NON-NLS-1$
    }

    public static CoreException newCoreException(Throwable e, String msg) {
        return new CoreException(new Status(IStatus.ERROR, CorePlugin.PLUGIN_ID, DebugPlugin.INTERNAL_ERROR,
                msg, e));
    }

}
