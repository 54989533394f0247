/*
 * Stand-in for the webOS SDK library's app log entry, read from a line of the device log.
 */
package com.belraria.webos.tools.logger;

public class AppLogEntry {

	private final Timestamp timestamp;
	private final String level;
	private final String file;
	private final int line;
	private final String message;

	AppLogEntry(String[] fields) {
		timestamp = new Timestamp(Long.parseLong(fields[0]));
		level = fields[1];
		file = fields[3];
		line = Integer.parseInt(fields[4]);
		message = fields[5];
	}

	public Timestamp getTimestamp() {
		return timestamp;
	}

	public String getLevel() {
		return level;
	}

	public String getFile() {
		return file;
	}

	public int getLine() {
		return line;
	}

	public String getMessage() {
		return message;
	}
}
