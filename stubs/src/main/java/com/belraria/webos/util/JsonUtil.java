/*
 * Stand-in for the webOS SDK library's JSON helpers.
 */
package com.belraria.webos.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {

	private JsonUtil() {}

	public static JSONObject readJSONObject(File file) throws IOException, JSONException {
		return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
	}

	/**
	 * Copies every member of from into into; objects found in both are merged member by member.
	 */
	public static void merge(JSONObject into, JSONObject from) throws JSONException {
		for (String key : from.keySet()) {
			Object value = from.get(key);
			Object existing = into.opt(key);
			if (value instanceof JSONObject && existing instanceof JSONObject) {
				merge((JSONObject) existing, (JSONObject) value);
			} else {
				into.put(key, value);
			}
		}
	}
}
