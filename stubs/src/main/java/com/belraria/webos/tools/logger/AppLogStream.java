/*
 * Stand-in for the webOS SDK library's stream of one app's log entries from a device:
 * reads the device log, keeps the app's entries and, when following, waits for new ones.
 */
package com.belraria.webos.tools.logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class AppLogStream {

	private static final long POLL_MILLIS = 200;

	private final File log;
	private final String appId;
	private final boolean follow;
	private BufferedReader reader;
	private volatile boolean closed;

	AppLogStream(File log, String appId, boolean follow) {
		this.log = log;
		this.appId = appId;
		this.follow = follow;
	}

	/**
	 * Returns the next entry of the app, or null at the end of the log (when not following)
	 * or once the stream is closed.
	 */
	public AppLogEntry readLogEntry() throws IOException {
		StringBuilder partial = new StringBuilder();
		while (!closed) {
			if (reader == null && log.exists()) {
				reader = new BufferedReader(new FileReader(log));
			}
			int c = reader == null ? -1 : reader.read();
			if (c == -1) {
				if (!follow) {
					return null;
				}
				sleep();
			} else if (c != '\n') {
				partial.append((char) c);
			} else {
				String[] fields = partial.toString().split("\t", 6);
				partial.setLength(0);
				if (fields.length == 6 && appId.equals(fields[2])) {
					return new AppLogEntry(fields);
				}
			}
		}
		return null;
	}

	public void close() {
		closed = true;
		try {
			if (reader != null) {
				reader.close();
			}
		} catch (IOException e) {
			// closed anyway
		}
	}

	private static void sleep() throws IOException {
		try {
			Thread.sleep(POLL_MILLIS);
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
	}
}
