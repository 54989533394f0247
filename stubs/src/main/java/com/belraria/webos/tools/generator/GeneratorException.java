/*
 * Stand-in for the webOS SDK library's generator error (com.belraria.webos.tools.generator).
 */
package com.belraria.webos.tools.generator;

public class GeneratorException extends Exception {

	private static final long serialVersionUID = 1L;

	public GeneratorException(String message) {
		super(message);
	}

	public GeneratorException(String message, Throwable cause) {
		super(message, cause);
	}
}
