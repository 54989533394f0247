/*
 * Stand-in for the webOS SDK library's log time stamp: the time to the second and the
 * sub-second part in microseconds.
 */
package com.belraria.webos.tools.logger;

import java.util.Date;

public class Timestamp {

	private final long micros;

	Timestamp(long micros) {
		this.micros = micros;
	}

	public Date getTime() {
		return new Date(micros / 1000000 * 1000);
	}

	public int getMilliSec() {
		return (int) (micros % 1000000);
	}
}
