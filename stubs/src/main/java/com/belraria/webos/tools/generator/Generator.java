/*
 * Stand-in for the webOS SDK library's template generator. A template text holds sections:
 *   "@@ path"           the lines up to the next section are written to path
 *   "@@sources {json}"  the JSON object is appended to the project's sources.json array
 * ${var} in paths and contents is replaced by the value of var.
 */
package com.belraria.webos.tools.generator;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Generator {

	private static final Logger logger = Logger.getLogger(Generator.class.getName());
	private static final Pattern VAR = Pattern.compile("\\$\\{(\\w+)\\}");

	private final String text;

	Generator(String text) {
		this.text = text;
	}

	/**
	 * Writes the template's files under dest.
	 *
	 * @param overwrite replace files that exist; when false an existing file is an error
	 * @param verbose log each file written at INFO rather than FINE
	 */
	public void generate(File dest, Map<String, Object> vars, boolean overwrite, boolean verbose) throws GeneratorException {
		Level level = verbose ? Level.INFO : Level.FINE;
		String path = null;
		StringBuilder content = new StringBuilder();
		for (String line : substitute(text, vars).split("\n", -1)) {
			if (line.startsWith("@@")) {
				write(dest, path, content, overwrite, level);
				path = null;
				content.setLength(0);
				if (line.startsWith("@@sources ")) {
					addSource(dest, line.substring("@@sources ".length()), level);
				} else {
					path = line.substring(2).trim();
				}
			} else if (path != null) {
				content.append(line).append('\n');
			}
		}
		write(dest, path, content, overwrite, level);
	}

	private static String substitute(String text, Map<String, Object> vars) throws GeneratorException {
		Matcher m = VAR.matcher(text);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			Object value = vars.get(m.group(1));
			if (value == null) {
				throw new GeneratorException("no value given for " + m.group());
			}
			m.appendReplacement(sb, Matcher.quoteReplacement(value.toString()));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	private static void write(File dest, String path, CharSequence content, boolean overwrite, Level level) throws GeneratorException {
		if (path == null) {
			return;
		}
		File file = new File(dest, path);
		if (file.exists() && !overwrite) {
			throw new GeneratorException(path + " already exists");
		}
		try {
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), content.toString().getBytes(StandardCharsets.UTF_8));
			logger.log(level, "wrote " + file);
		} catch (IOException e) {
			throw new GeneratorException("cannot write " + file, e);
		}
	}

	private static void addSource(File dest, String json, Level level) throws GeneratorException {
		File sources = new File(dest, GeneratorHelper.SOURCES_JSON);
		try {
			JSONArray array = sources.exists()
					? new JSONArray(new String(Files.readAllBytes(sources.toPath()), StandardCharsets.UTF_8))
					: new JSONArray();
			array.put(new JSONObject(json));
			Files.write(sources.toPath(), array.toString(4).getBytes(StandardCharsets.UTF_8));
			logger.log(level, "updated " + sources);
		} catch (IOException | JSONException e) {
			throw new GeneratorException("cannot update " + sources, e);
		}
	}
}
