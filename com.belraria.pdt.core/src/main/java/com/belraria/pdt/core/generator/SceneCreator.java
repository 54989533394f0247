/*
 * Generates scenes from Framework templates and finds the files of existing scenes, working on the
 * project's file-system location instead of through workspace resources. Generation passes the
 * scene name as the "name" variable to the template's generator. Lookups ask the shared
 * GeneratorHelper for a file and turn it into a project-relative path. A generator failure becomes
 * a CoreException during generation; during lookups it is logged and gives null or false, so
 * callers cannot tell a failed lookup from a missing scene.
 */
package com.belraria.pdt.core.generator;

import com.belraria.pdt.core.CorePlugin;
import com.belraria.webos.tools.generator.GeneratorException;
import com.belraria.webos.tools.generator.GeneratorHelper;
import com.belraria.webos.tools.generator.Template;
import com.belraria.webos.tools.validator.Validator;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.SubMonitor;

/**
 * Generates scenes from Framework generator templates and locates the
 * assistant and view files of existing scenes in a project.
 */
public class SceneCreator {
	static GeneratorHelper helper = new GeneratorHelper();
	static Validator validator = new Validator();
	
	public static void generateScene(String templateId, IProject project, String sceneName, IProgressMonitor monitor) throws CoreException {
		SubMonitor progress = SubMonitor.convert(monitor);
		try {
			Map<String, Object> vars = new HashMap<String, Object>();
			vars.put("name", sceneName);
			// The monitor gets 100 units and completes them in one step after the generator
			// returns; if the generator throws, only the done() in the finally block runs.
			progress.setWorkRemaining(100);
			Template template = new GeneratorHelper().getTemplate(templateId);
			if (template == null) {
				// An unknown template id is reported as a CoreException naming the id, before
				// anything is written.
				throw CorePlugin.errorHandler().newException("template " + templateId + " not found");
			}
			// Files are written straight to disk, so the workspace must be refreshed before they
			// appear as resources.
			template.newGenerator().generate(project.getLocation().toFile(), vars, false , false);
			progress.worked(100);
		} catch (GeneratorException e) {
			throw CorePlugin.errorHandler().newException(e);
		} finally {
			if (monitor != null) {
				monitor.done();
			}
		}
	}
	
	public static IPath getSceneAssistant(IProject project, String sceneName) {
		try {
			File sceneAssistant = helper.getSceneAssistant(project.getLocation().toFile(), sceneName);
			// A file that the helper names but that is not on disk gives null, the same result as
			// a helper failure.
			if ( ! sceneAssistant.exists()) {
				return null;
			}
			IPath path = new Path(sceneAssistant.getAbsolutePath());
			// Strips the leading segments shared with the project location; for example,
			// /w/p/a/b.js under a project at /w/p shares 2 segments and becomes a/b.js.
			return path.removeFirstSegments(path.matchingFirstSegments(project.getLocation()));
		} catch (GeneratorException e) {
			CorePlugin.errorHandler().log(e);
			return null;
		}
	}
	
	public static IPath getSceneView(IProject project, String sceneName) {
		try {
			File sceneView = helper.getSceneView(project.getLocation().toFile(), sceneName);
			if ( ! sceneView.exists()) {
				return null;
			}
			IPath path = new Path(sceneView.getAbsolutePath());
			return path.removeFirstSegments(path.matchingFirstSegments(project.getLocation()));
		} catch (GeneratorException e) {
			CorePlugin.errorHandler().log(e);
			return null;
		}
	}
	
	public static boolean sceneExists(IProject project, String sceneName) {
		try {
			return helper.sceneExists(project.getLocation().toFile(), sceneName);
		} catch (GeneratorException e) {
			CorePlugin.errorHandler().log(e);
		}
		// Reached only after a GeneratorException was logged, so false here means the check could
		// not be made.
		return false; //cannot check;
	}
	
	public static boolean isValidSceneName(String sceneName) {
		return validator.validSceneName(sceneName);
	}
}
