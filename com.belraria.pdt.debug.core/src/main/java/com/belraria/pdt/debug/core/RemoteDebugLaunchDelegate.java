/*
 * Launch delegate that attaches the debugger through a port to an app on a device. It resolves the
 * device and reads the port and app id from the configuration. It then creates a remote session
 * through the Activator, which registers it, tags the launch with the session id, clears that
 * session's source cache and adds a debug target wrapping the session. If anything fails after the
 * session exists, the session is terminated.
 */
package com.belraria.pdt.debug.core;

import com.belraria.pdt.debug.core.model.IDebugSession;
import com.belraria.pdt.debug.core.model.RemoteDebugSession;
import com.belraria.pdt.debug.core.model.RemoteDebugTarget;
import com.belraria.webos.device.Device;
import com.belraria.webos.device.DeviceConnection;
import com.belraria.webos.device.DeviceManager;

import java.io.IOException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.model.ILaunchConfigurationDelegate;

public class RemoteDebugLaunchDelegate implements ILaunchConfigurationDelegate {

	public void launch(ILaunchConfiguration config, String mode, ILaunch launch, IProgressMonitor monitor)
	throws CoreException
	{
		if (monitor == null)
			monitor = new NullProgressMonitor();

		config.getAttribute(IDebugConstants.ATTR_PROJECT_LIST, (String) null);

		IDebugSession debugSession = null;
		// Set true only after the target is added; the finally block uses it to terminate a
		// half-built session.
		boolean ok = false;
		
		try {
			DeviceManager deviceMgr = new DeviceManager();
			Device target;
            String deviceName = config.getAttribute(IDebugConstants.ATTR_DEVICE_NAME, (String) null);
            // Without a device name attribute the default device is used; otherwise the first
            // device matching the name.
            if (deviceName == null)
                target = deviceMgr.getDefaultDevice();
            else
                target = deviceMgr.getFirstMatch(deviceName);
    		if (target == null)
    			throw DebugUtil.newCoreException("device not found");
    		DeviceConnection device = target.connect();
            
			int portNumber = config.getAttribute(IDebugConstants.PORT_NUMBER, 0);
			// Zero is the attribute's default, so this check also catches a missing port.
			if (portNumber == 0)
				throw DebugUtil.newCoreException("invalid port number");

			String appId   = config.getAttribute(IDebugConstants.ATTR_APP_ID, (String) null);
			if (appId == null)
				throw DebugUtil.newCoreException("no app selected");
			
			debugSession = Activator.getDefault().createDebugSession(device, portNumber, appId);

			// Stored so that DebugUtil.getLaunch can find this launch from the session id.
			launch.setAttribute(IDebugConstants.DEBUG_SESSION_ID_LAUNCH_ATTR, debugSession.getId());
			
			// Clears files left by an earlier session with the same id so that stale sources are
			// not shown.
			Activator.getDefault().getDebugCache(debugSession.getId()).purge();
			
			// Example: app com.example.app on device emulator with port 5858 yields
			// com.example.app [emulator:5858].
			String targetName = debugSession.getAppId() + " [" + target.getName() + ":" + portNumber + "]";

			RemoteDebugTarget debugTarget = new RemoteDebugTarget(targetName, launch, null, (RemoteDebugSession) debugSession);
			launch.addDebugTarget(debugTarget);

			ok = true;
			
		} catch (IOException e) {
			// An IOException from creating the session is rethrown as a CoreException; the finally
			// block still terminates any session already made.
			throw DebugUtil.newCoreException(e);
		} finally {
			if (! ok && debugSession != null) {
				debugSession.terminate();
			}
		}
	}
	
}
