/*
 * Builds ERROR statuses tagged with a plug-in id, then either logs them or wraps them in a
 * CoreException. Logging goes to the attached ILog, or to stderr while none is set, and every
 * logged status also prints a stack trace.
 */
package com.belraria.pdt.core.util;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Makes it easier to log and throw exceptions.
 * 
 */
public class ErrorHandler {
	private String pluginId;
	private ILog logger;
	
	private boolean printStackTraces = true;
	
	public ErrorHandler(String pluginId) {
		this.pluginId = pluginId;
	}
	
	public void setPluginId(String id) {
		pluginId = id ;
	}
	
	public void setLog(ILog log) {
		this.logger = log;
	}
	
	public void log(String message) {
		log(new Status(IStatus.ERROR, pluginId, message));
	}
	
	public void log(Throwable t) {
		log(null,t);
	}
	
	public void log(String message, Throwable t) {
		// The status carries the innermost cause instead of t, and that cause's message is used
		// when no message is given.
		Throwable cause = getRootCause(t);
		if (message == null) {
			message = cause.getLocalizedMessage();
		}
		log(new Status(IStatus.ERROR, pluginId, IStatus.ERROR, message, cause));
	}
	
	public void log(IStatus status) {
		if (logger != null) {
			logger.log(status);
		}
		else {
			// no log set, fall back to stderr
			System.err.println("Error (not logged): " + status.getPlugin() + " " + status.getCode() + " " + status.getMessage());
		}
		if (printStackTraces) {
			Throwable t = status.getException();
			if (t != null) {
				t.printStackTrace();
			}
			else {
				// When no exception is attached, a fresh Throwable prints the current call stack,
				// which shows where the log call came from.
				new Throwable().printStackTrace();
			}
		}
	}
	
	public CoreException newException(String message) {
		return newException(new Status(IStatus.ERROR, pluginId, message));
	}
	
	public CoreException newException(Throwable t) {
		return newException(null,t);
	}
	
	public CoreException newException(String message, Throwable t) {
		return newException(new Status(IStatus.ERROR, pluginId, IStatus.ERROR, message, t));
	}
	
	public CoreException newException(IStatus status) {
		return new CoreException(status);
	}
	
	public Throwable getRootCause(Throwable t) {
		// For example, A caused by B, where B has no cause, returns B; a null argument returns
		// null.
		Throwable result = t;
		while ( (t != null) ) {
			result = t;
			t = t.getCause();
		}
		return result;
	}
}
