/*
 * Describes a session with a device app, giving its connection, id, app id, log stream,
 * termination and listeners; DebugTarget.terminate calls terminate here.
 */
package com.belraria.pdt.debug.core.model;

import com.belraria.webos.device.DeviceConnection;
import com.belraria.webos.tools.logger.AppLogStream;

import java.io.IOException;

/**
 * Interface for application debug sessions.
 */
public interface IDebugSession {

	public DeviceConnection getConnection();
	
	public String getId();
	
	public String getAppId();
	
	public void terminate();
	
	public AppLogStream getLog() throws IOException;
	
	public void addListener(IDebugSessionListener listener);
	
	public void removeListener(IDebugSessionListener listener);
	
}
