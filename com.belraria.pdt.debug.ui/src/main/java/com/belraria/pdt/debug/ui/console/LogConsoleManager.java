/*
 * Opens a message console for each debug session and feeds that session's app log into it through
 * a LogMonitor. A debug CREATE event on a debug target triggers the console. The launch's
 * SESSION_ID attribute keys the map of session to monitor and is also stored on the console so the
 * console can be found again. Removing the launch disposes its monitor and removes its console.
 * dispose unregisters both listeners and tears down every tracked monitor and console. Console
 * creation and removal run on the UI thread through Display.syncExec.
 */
package com.belraria.pdt.debug.ui.console;

import com.belraria.pdt.debug.core.Activator;
import com.belraria.pdt.debug.core.launch.ILaunchConstants;
import com.belraria.pdt.debug.core.model.IDebugSession;
import com.belraria.webos.tools.logger.AppLogStream;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IDebugEventSetListener;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchesListener2;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.MessageConsole;

/**
 * Opens a log console for each debug session and closes it when the launch is removed.
 */
@SuppressWarnings("restriction")
public class LogConsoleManager implements IDebugEventSetListener, ILaunchesListener2 
{
	/**
	 * Keyed by session ID; a key that is present means the session already has a console and a
	 * running monitor.
	 */
	private Map<String, LogMonitor> map = new HashMap<String, LogMonitor>();

	public LogConsoleManager()
	{
		// Listeners are registered as soon as the manager is constructed, so dispose must be
		// called to unregister them.
		DebugPlugin.getDefault().addDebugEventListener(this);
		DebugPlugin.getDefault().getLaunchManager().addLaunchListener(this);
	}

	public void dispose()
	{
		DebugPlugin.getDefault().removeDebugEventListener(this);
		DebugPlugin.getDefault().getLaunchManager().removeLaunchListener(this);
		
		// For each tracked session, stops the monitor first and then removes the console tagged
		// with that session ID.
		for (Map.Entry<String, LogMonitor> entry : map.entrySet())
		{
			final String sessionId = entry.getKey();
			entry.getValue().dispose();
			final MessageConsole console = findConsoleBySessionId(sessionId);
			if (console != null)
			{
				removeConsole(console);
			}
		}
	}
	
	//----------------------------------------------------------------------------------------------
	// IDebugEventSetListener Methods	
	//----------------------------------------------------------------------------------------------
	
	public void handleDebugEvents(DebugEvent[] events) 
	{
		for (DebugEvent event : events) 
		{
			// Only CREATE events whose source is a debug target are handled, and launches without
			// a SESSION_ID attribute are skipped.
			if (event.getKind() == DebugEvent.CREATE) 
			{
				final Object source = event.getSource();
				if (source instanceof IDebugTarget) 
				{
					final IDebugTarget target = (IDebugTarget)source;
					final String sessionId = target.getLaunch().getAttribute(ILaunchConstants.SESSION_ID);
					if (sessionId != null) 
					{
						openConsole(sessionId);
					}
				}
			}
		}
	}

	//----------------------------------------------------------------------------------------------
	// ILaunchesListener2 Methods	
	//----------------------------------------------------------------------------------------------
	
	public void launchesTerminated(ILaunch[] launches) 
	{
		// Not used
	}

	public void launchesAdded(ILaunch[] launches) 
	{
		// Not used
	}
	
	public void launchesChanged(ILaunch[] launches) 
	{
	    // Not used
	}

	/**
	 * Consoles close on launch removal rather than termination, so a terminated session's log
	 * stays visible until its launch is removed.
	 */
	public void launchesRemoved(ILaunch[] launches) 
	{
		for (ILaunch launch : launches) 
		{
			final String sessionId = launch.getAttribute(ILaunchConstants.SESSION_ID);
			if (sessionId != null) 
			{
				closeConsole(sessionId);
			}
		}
	}

	//----------------------------------------------------------------------------------------------
	// Other methods
	//----------------------------------------------------------------------------------------------
	 
	private void openConsole(String sessionId) 
	{
		try 
		{
			// Skip sessions that already have a console
			if (map.containsKey(sessionId)) 
			{
				return;
			}
		
			// If the debug core knows no such session, nothing is stored, so a later CREATE for
			// the same session can still open a console.
			IDebugSession debugSession = Activator.getDefault().getDebugSession(sessionId);
			if (debugSession != null) 
			{
				// The console is named after the app ID; addConsole reuses an existing console
				// with that name.
				MessageConsole console = addConsole(debugSession.getAppId(), sessionId);
				final AppLogStream appLogStream = debugSession.getLog();
				final LogMonitor logDaemon = new LogMonitor(appLogStream, console);
				map.put(sessionId, logDaemon);
			}
		} 
		catch (IOException e) 
		{
			// An IOException anywhere in this sequence is logged, and the session is left out of
			// the map.
			Activator.errorHandler().log(e);
		}
	}

	private void closeConsole(String sessionId) 
	{
		// The console is removed even when no monitor was tracked for the session.
		LogMonitor logDaemon = map.get(sessionId);
		if (logDaemon != null) 
		{
			map.remove(sessionId);
			logDaemon.dispose();
		}
		MessageConsole console = findConsoleBySessionId(sessionId);
		if (console != null) 
		{
			removeConsole(console);
		}
	}

	/**
	 * Returns the first MessageConsole whose name equals the argument; the name must be non-null
	 * because equals is called on it.
	 */
	private MessageConsole findConsoleByName(String name) 
	{
		final IConsole[] consoles = ConsolePlugin.getDefault().getConsoleManager().getConsoles();
		for (IConsole console : consoles) 
		{
			if (name.equals(console.getName()) && console instanceof MessageConsole) 
			{
				return (MessageConsole) console;
			}
		}
		return null;
	}

	/**
	 * Matches on the SESSION_ID attribute that addConsole puts on each console.
	 */
	private MessageConsole findConsoleBySessionId(String sessionId) 
	{
		final IConsole[] consoles = ConsolePlugin.getDefault().getConsoleManager().getConsoles();
		for (IConsole console : consoles) 
		{
			if (console instanceof MessageConsole) 
			{
				String consoleId = (String)((MessageConsole)console).getAttribute(ILaunchConstants.SESSION_ID);
				if (consoleId != null && consoleId.equals(sessionId)) 
				{
					return (MessageConsole)console;
				}
			}
		}
		return null;
	}

	private MessageConsole addConsole(final String name, String sessionId) 
	{
		// The one-element array lets the anonymous Runnable assign the result; the name lookup
		// itself runs on the calling thread.
		final MessageConsole[] console = new MessageConsole[] { findConsoleByName(name) };

		Display.getDefault().syncExec(new Runnable() 
		{
			public void run() 
			{
				// Without a match a new console is registered; a matching console is cleared
				// instead, so relaunching the same app reuses it and shows only the new output.
				if (console[0] == null) 
				{
					console[0] = new MessageConsole(name, null);
					ConsolePlugin.getDefault().getConsoleManager().addConsoles(new IConsole[] {console[0]});
				} 
				else 
				{
					console[0].clearConsole();
				}
			}
		});

		// On reuse this overwrites the previous session's ID, so the console then belongs only to
		// the newest session.
		console[0].setAttribute(ILaunchConstants.SESSION_ID, sessionId);

		return console[0];
	}

	private void removeConsole(final IConsole console) 
	{
		// syncExec blocks the caller until the UI thread has removed the console.
		Display.getDefault().syncExec(new Runnable() 
		{
			public void run() 
			{
				ConsolePlugin.getDefault().getConsoleManager().removeConsoles(new IConsole[]{console});
			}
		});
	}
}
