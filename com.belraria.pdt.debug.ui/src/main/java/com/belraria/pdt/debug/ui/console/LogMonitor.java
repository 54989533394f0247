/*
 * Runs a thread that reads AppLogEntry records from an AppLogStream and prints each as one line to
 * a MessageConsole. Each line goes to a red error stream, a yellow warning stream or a blue stream
 * for everything else. The constructor creates the colours and streams on the UI thread and then
 * starts the thread itself. Reading stops at end of stream, on an IOException, or once dispose
 * sets the flag. Both dispose and the thread's exit close the log stream and the console streams
 * and dispose the colours.
 */
package com.belraria.pdt.debug.ui.console;

import com.belraria.webos.tools.logger.AppLogEntry;
import com.belraria.webos.tools.logger.AppLogStream;
import com.belraria.webos.tools.logger.Timestamp;

import java.io.IOException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Resource;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.console.MessageConsoleStream;

public class LogMonitor extends Thread
{
	private final AppLogStream stream;
	private final SimpleDateFormat dateFormat;
	private MessageConsoleStream errorStream;
	private MessageConsoleStream warningStream;
	private MessageConsoleStream infoStream;
	/**
	 * Volatile so that a flag set by dispose on another thread is seen by the read loop.
	 */
	private volatile boolean disposed = false;
	/**
	 * Colours created in the constructor; closeConsoleStreams disposes them and empties the list,
	 * so a second call releases nothing more.
	 */
	private List<Resource> resourcesToDispose = new ArrayList<Resource>();
	
	
	public LogMonitor(final AppLogStream stream, final MessageConsole console)
	{
		this.stream = stream;
		// syncExec blocks until the colours and streams exist, so these fields are set before the
		// thread starts below.
		Display.getDefault().syncExec(new Runnable() 
		{
			public void run() 
			{
				final Color redColor = new Color(null, 172, 0, 0);
				final Color yellowColor = new Color(null, 172, 172, 0);
				final Color blueColor = new Color(null, 67, 110, 238);
				resourcesToDispose.add(redColor);
				resourcesToDispose.add(yellowColor);
				resourcesToDispose.add(blueColor);
				
				errorStream = console.newMessageStream();
				// Each stream brings the console forward whenever it is written to.
				errorStream.setActivateOnWrite(true);
				errorStream.setColor(redColor);
				warningStream = console.newMessageStream();
				warningStream.setActivateOnWrite(true);
				warningStream.setColor(yellowColor);
				infoStream = console.newMessageStream();
				infoStream.setActivateOnWrite(true);
				infoStream.setColor(blueColor);
			}
		});

		dateFormat = new SimpleDateFormat("yyyyMMdd-HH:mm:ss");
		dateFormat.setTimeZone(TimeZone.getDefault());
		// Started last, after the streams and dateFormat are assigned, because run uses both.
		start();
	}

	public void dispose()
	{
		// Makes repeated calls do nothing; the log and console streams are closed at once rather
		// than waiting for the loop to see the flag.
		if (!disposed)
		{
			disposed = true;
			stream.close();
			closeConsoleStreams();
		}
	}

	
	/**
	 * Synchronized so that dispose and the thread's finally block do not run this at the same
	 * time; close failures are ignored so the remaining streams and colours are still released.
	 */
	private synchronized void closeConsoleStreams()
	{
		try { errorStream.close(); } catch (IOException e) {}
		try { warningStream.close(); } catch (IOException e) {}
		try { infoStream.close(); } catch (IOException e) {}
		for (Resource resourceToDispose : resourcesToDispose)
		{
			resourceToDispose.dispose();
		}
		resourcesToDispose.clear();
	}
	
	
	@Override
	public void run() 
	{
		try 
		{
			AppLogEntry entry = null;
			// The flag is checked before each read, and a null entry ends the loop.
			while (!disposed && (entry = stream.readLogEntry()) != null)
			{  
				printLogEntry(entry);
			}
		} 
		catch (final IOException e)
		{
		} 
		finally 
		{
			// Runs after normal end, an IOException or disposal, so resources are released on
			// every exit path.
			stream.close();
			closeConsoleStreams();
		}
	}
		
	private void printLogEntry(AppLogEntry logEntry)
	{
		final Timestamp timestamp = logEntry.getTimestamp();
		// The sub-second part is zero-padded to six digits; for example a value of 42 becomes
		// ".000042".
		String timestampString = dateFormat.format(timestamp.getTime()) + "." + String.format("%06d", timestamp.getMilliSec());
		final String file = logEntry.getFile();
		final int lineNumber = logEntry.getLine();
		final String level = logEntry.getLevel();
		final String message = logEntry.getMessage();
		
		String formattedMessage = null;
		// The file and line are appended only when the line is positive and the file is non-empty,
		// for example "[ts] info: started, app.js:12".
		if (lineNumber > 0 && file != null && file.length() > 0)
		{
			formattedMessage = MessageFormat.format("[{0}] {1}: {2}, {3}:{4}", timestampString, level, message, file, String.valueOf(lineNumber));
		} 
		else 
		{
			formattedMessage = MessageFormat.format("[{0}] {1}: {2}", timestampString, level, message);
		}

		// Levels are matched exactly against "error" and "warning"; any other value, including a
		// different case, goes to the info stream.
		if (level.equals("error"))
		{
			errorStream.println(formattedMessage);
		}
		else if (level.equals("warning"))
		{
			warningStream.println(formattedMessage);
		}
		else
		{
			infoStream.println(formattedMessage);
		}
	}
}
