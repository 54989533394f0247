/*
 * Stand-in for the webOS SDK library's generator template: a template is a plain data file
 * of the stubs bundle (templates/<id>.tmpl) holding the files it writes.
 */
package com.belraria.webos.tools.generator;

public class Template {

	private final String text;

	Template(String text) {
		this.text = text;
	}

	public Generator newGenerator() {
		return new Generator(text);
	}
}
