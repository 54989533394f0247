/*
 * Stand-in for the webOS SDK library's generator helper: finds templates among the stubs
 * bundle's data files and the files of a Mojo scene in a project folder.
 */
package com.belraria.webos.tools.generator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONException;

public class GeneratorHelper {

	static final String SOURCES_JSON = "sources.json";

	/**
	 * Returns the template with the given id, or null if there is none.
	 */
	public Template getTemplate(String id) {
		try (InputStream in = GeneratorHelper.class.getResourceAsStream("/templates/" + id + ".tmpl")) {
			if (in == null) {
				return null;
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			return new Template(out.toString(StandardCharsets.UTF_8));
		} catch (IOException e) {
			return null;
		}
	}

	public File getSceneAssistant(File projectDir, String sceneName) throws GeneratorException {
		return new File(checkProject(projectDir), "app/assistants/" + sceneName + "-assistant.js");
	}

	public File getSceneView(File projectDir, String sceneName) throws GeneratorException {
		return new File(checkProject(projectDir), "app/views/" + sceneName + "/" + sceneName + "-scene.html");
	}

	/**
	 * A scene exists when its assistant file exists or sources.json names it.
	 */
	public boolean sceneExists(File projectDir, String sceneName) throws GeneratorException {
		if (getSceneAssistant(projectDir, sceneName).exists()) {
			return true;
		}
		File sources = new File(projectDir, SOURCES_JSON);
		if (!sources.exists()) {
			return false;
		}
		try {
			JSONArray array = new JSONArray(new String(Files.readAllBytes(sources.toPath()), StandardCharsets.UTF_8));
			for (int i = 0; i < array.length(); i++) {
				if (sceneName.equals(array.getJSONObject(i).optString("scenes", null))) {
					return true;
				}
			}
			return false;
		} catch (IOException | JSONException e) {
			throw new GeneratorException("cannot read " + sources, e);
		}
	}

	private static File checkProject(File projectDir) throws GeneratorException {
		if (!projectDir.isDirectory()) {
			throw new GeneratorException(projectDir + " is not a folder");
		}
		return projectDir;
	}
}
