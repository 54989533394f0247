package com.belraria.pdt.core.generator;

import com.belraria.pdt.core.CorePlugin;
import com.belraria.webos.tools.generator.GeneratorException;
import com.belraria.webos.tools.generator.GeneratorHelper;
import com.belraria.webos.tools.generator.Template;
import com.belraria.webos.tools.validator.Validator;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

/**
 * Creates Eclipse projects with the Palm nature and fills them with
 * WebOS application contents from generator templates.
 */
public class ProjectCreator {
	/**
	 * Shared by all the static validity checks below.
	 */
	private static Validator validator = new Validator();
	
	/**
	 * Create a project in an arbitrary folder and give it the Palm nature.
	 * The location is only set when it differs from the workspace root location.
	 * 
	 * @param project the root "folder" of the project
	 * @param location the location of this project instance
	 * @param monitor the progress monitor
	 */
	public static void createProject(final IProject project, IPath location, IProgressMonitor monitor) throws CoreException {
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		try {
			IWorkspace workspace = ResourcesPlugin.getWorkspace();
			IProjectDescription newDesc = workspace.newProjectDescription(project.getName());
			// When the caller passes the workspace root itself, no location is set, so Eclipse
			// uses its default location for the project.
			if ( ! location.equals(workspace.getRoot().getLocation())) {
				newDesc.setLocation(location);
			}
			newDesc.setNatureIds(new String[] {CorePlugin.PALM_NATURE_ID});
			project.create(newDesc, progress);
		} finally {
			// The caller's monitor is closed even when project creation throws.
			if (monitor != null) {
				monitor.done();
			}
		}
	}
	
	/**
	 * Add a PALM project nature to an existing Eclipse project.
	 * 
	 * @param project
	 * @param monitor
	 * @throws CoreException
	 */
	public static void addPalmNature(final IProject project, IProgressMonitor monitor) throws CoreException {
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		try {
			IProjectDescription desc = project.getDescription();
			String[] natureIds = desc.getNatureIds();
			// Existing natures keep their order and the Palm nature is appended last, e.g. [a, b]
			// becomes [a, b, PALM].
			String[] newIds = new String[natureIds.length + 1];
			System.arraycopy(natureIds, 0, newIds, 0, natureIds.length);
			newIds[natureIds.length] = CorePlugin.PALM_NATURE_ID;
			desc.setNatureIds(newIds);
			// Only 10 of the 100 ticks are used here; done() in the finally block closes out the
			// rest.
			project.setDescription(desc, progress.newChild(10));
		} finally {
			if (monitor != null) {
				monitor.done();
			}
		}
	}
	
	/**
	 * This will call the Framework generator to get the WebOS bits installed such
	 * as appinfo.json and other such files. The files are written directly to the project
	 * location, so when this completes, be sure to refresh the project in order to sync it.
	 * 
	 * @param templateId the template that maps to what you want to "install"
	 * @param project the project to "install" to.
	 * @param appTitle optional, left out if null
	 * @param appId optional, left out if null
	 * @param appVersion optional, left out if null
	 * @param vendor optional, left out if null
	 * @param monitor a progress monitor if long running...
	 */
	public static void generateAppContents(String templateId, IProject project, String appTitle, String appId, String appVersion, String vendor, IProgressMonitor monitor) throws CoreException {
		// Converted without a total; the 100 ticks are set once the variables are built.
		SubMonitor progress = SubMonitor.convert(monitor);
		try {
			Map<String, Object> vars = new HashMap<String, Object>();
			// The keys title, id, version and vendor are the variable names the template sees;
			// null arguments add no entry.
			if (appTitle != null) { vars.put("title", appTitle); }
			if (appId != null) { vars.put("id", appId); }
			if (appVersion != null) { vars.put("version", appVersion); }
			if (vendor != null) { vars.put("vendor", vendor); }
			progress.setWorkRemaining(100);
			Template template = new GeneratorHelper().getTemplate(templateId);
			// An unknown template id gives null here and is reported as a CoreException.
			if (template == null) {
				throw CorePlugin.errorHandler().newException("template " + templateId + " not found");
			}
			// Files go straight to disk under the project location, bypassing the workspace, which
			// is why a refresh is needed afterwards.
			template.newGenerator().generate(project.getLocation().toFile(), vars, false , false);
			progress.worked(100);
		} catch (GeneratorException e) {
			// Generator failures are wrapped so callers only handle CoreException.
			throw CorePlugin.errorHandler().newException(e);
		} finally {
			if (monitor != null) {
				monitor.done();
			}
		}
	}
	
	public static boolean isValidAppTitle(String title) {
		return validator.validAppTitle(title);
	}
	
	public static boolean isValidAppId(String appId) {
		return validator.validAppId(appId);
	}
	
	/**
	 * The app version is checked with the package version rule.
	 */
	public static boolean isValidAppVersion(String version) {
		return validator.validPackageVersion(version);
	}
	
	public static boolean isValidAppVendor(String vendor) {
		return validator.validAppVendor(vendor);
	}
}
