/*
 * Stand-in for the webOS SDK library's generator template: a template is a plain data file
 * of the stubs bundle (templates/<id>.tmpl) holding the files it writes.
 */
package com.belraria.webos.tools.generator;

public class Template {

	private final String id;
	private final String text;

	Template(String id, String text) {
		this.id = id;
		this.text = text;
	}

	public String getId() {
		return id;
	}

	public Generator newGenerator() {
		return new Generator(text);
	}
}
