package com.belraria.pdt.debug.core;

import com.belraria.pdt.core.config.IProjectConstants;
import com.belraria.pdt.debug.core.launch.ILaunchConstants;
import com.belraria.pdt.debug.core.model.JSBreakpoint;
import com.belraria.webos.util.JsonUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.model.IBreakpoint;
import org.json.JSONException;
import org.json.JSONObject;

public class SourceUtil {

	/**
	 * Tried in array order; getAppId and findFilesInWorkspace stop at the first prefix that
	 * matches and is followed by an app directory and a '/'.
	 */
	private static final String[] APP_INSTALL_LOCATIONS = new String[]{
		"/media/cryptofs/apps/usr/palm/applications/",
		"/var/usr/palm/applications/",
		"/usr/palm/applications/"
	};
	
	/**
	 * The private prefix must come first: a path under "/usr/palm/frameworks/private/" also starts
	 * with "/usr/palm/frameworks/", and would otherwise yield the framework name "private".
	 */
	private static final String[] FRAMEWORK_INSTALL_LOCATIONS = new String[]{
		"/usr/palm/frameworks/private/",
		"/usr/palm/frameworks/"
	};
	
	private SourceUtil(){
	}
	
	public static String getLocation(String location){
		if(location.startsWith("file://")){
			location = location.substring(7);
		}
		return location;
	}
	
	public static String getAppId(String location){
		location = getLocation(location);
		for(String loc : APP_INSTALL_LOCATIONS){
			if(location.startsWith(loc)){
				location = location.substring(loc.length());
				int pos = location.indexOf('/');
				if(pos != -1){
					return location.substring(0, pos);
				}
			}
		}
		return null;
	}
	
	/**
	 * Like getAppId, but returns the rest of the path only when the app directory equals appId,
	 * e.g. "com.ex.app" with ".../applications/com.ex.app/app/main.js" gives "app/main.js"; appId
	 * must not be null.
	 */
	public static String getAppRelativePath(String appId, String location){
		location = getLocation(location);
		for(String loc : APP_INSTALL_LOCATIONS){
			if(location.startsWith(loc)){
				location = location.substring(loc.length());
				int pos = location.indexOf('/');
				if(pos != -1){
					if(appId.equals(location.substring(0, pos))) {
						return location.substring(pos+1);
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Given a path as used by the framework for javascript files, looks
	 * through the workspace projects to see if the file is mapped to one 
	 * 
	 * @param location
	 * @return the matching files or an empty array
	 */
	public static IFile[] findFilesInWorkspace(String location){
		location = getLocation(location);
		String appId = null;
		String relativePath = null;
		// App prefixes are checked first; appId and relativePath are always set together, so
		// either both are null or neither is.
		for(String loc : APP_INSTALL_LOCATIONS){
			if(location.startsWith(loc)){
				String path = location.substring(loc.length());
				int pos = path.indexOf('/');
				if(pos != -1){
					appId = path.substring(0, pos);
					relativePath = path.substring(pos+1);
					break;
				}
			}
		}
		String frameworkName = null;
		String frameworkPath = null;
		// Framework prefixes are tried only when the path did not resolve as an app path.
		if(relativePath == null){
			for(String loc : FRAMEWORK_INSTALL_LOCATIONS){
				if(location.startsWith(loc)){
					String path = location.substring(loc.length());
					int pos = path.indexOf('/');
					if(pos != -1){
						frameworkName = path.substring(0, pos);
						frameworkPath = path.substring(pos+1);
						// Drops two segments after the framework name, e.g.
						// "submission/191/javascripts/x.js" becomes "javascripts/x.js"; if the
						// second '/' is missing, the path is kept unchanged.
						if(frameworkPath.startsWith("submission/") || frameworkPath.startsWith("version/")){
							pos = frameworkPath.indexOf('/');
							if(pos != -1){
								pos = frameworkPath.indexOf('/', pos+1);
								if(pos != -1){
									frameworkPath = frameworkPath.substring(pos+1);
								}
							}
						}
						break;
					}
				}
			}
		}
		List<IFile> files = new ArrayList<IFile>();
		IProject[] projects = ResourcesPlugin.getWorkspace().getRoot().getProjects();
		IProject debugProject = DebugSourceCache.getWorkspaceProject();
		String str = null;
		for(IProject project : projects){
			// skip the debug project
			if(project.equals(debugProject)) continue;
			IFile file = null;
			// App paths only match projects whose app id equals appId. Framework paths are looked
			// up in every project by their relative part, and frameworkName plays no part. Any
			// other path is used whole as a project-relative path.
			if(appId != null && relativePath != null){
				if((str = getAppIdForProject(project)) != null && str.equals(appId)){
					file = project.getFile(relativePath);
				}
			}else if(frameworkName != null && frameworkPath != null){
				file = project.getFile(frameworkPath);
			}else{
				file = project.getFile(location);
			}
			// Only files that exist are collected, so the result is empty when nothing matches.
			if(file != null && file.exists()){
				files.add(file);
			}
		}
		return files.toArray(new IFile[files.size()]);
	}
		
	// returns null if the resource has no project
	public static String getSourcePath(IResource resource){
		IProject project = resource.getProject();
		if(project != null){
			// see if it's already in the cache
			String path = DebugSourceCache.getRemoteSourcePath(resource);
			if(path != null){
				return path;
			}
			// lookup the app id
			String appId = getAppIdForProject(project);
			if(appId != null){
				IPath relPath = resource.getProjectRelativePath();
				return "file:///usr/palm/applications/"+appId+"/"+relPath;
			}
		}
		return null;
	}
	
	/**
	 * equals is called on the debug project, so getWorkspaceProject must return a project here.
	 */
	public static boolean isDebugCache(IResource resource) {
		IProject project = resource.getProject();
		IProject debugProject = DebugSourceCache.getWorkspaceProject();
		return debugProject.equals(project);
	}
	
	/**
	 * For each workspace file that matches sourcepath, creates a JSBreakpoint at lineNumber unless
	 * a breakpoint with the same path and line already has a marker on that file. Only the new
	 * breakpoints are returned. Creation failures are logged and skipped.
	 */
	public static IBreakpoint[] createBreakpoints(String sourcepath, int lineNumber) {
		IBreakpoint[] breakpoints = getBreakpoints(sourcepath, lineNumber);
		List<IBreakpoint> creates = new ArrayList<IBreakpoint>();
		for(IFile file : findFilesInWorkspace(sourcepath)) {
			boolean gotBp = false;
			for(IBreakpoint b : breakpoints) {
				IMarker m = b.getMarker();
				if(m != null) {
					IResource r = m.getResource();
					if(r != null && r.equals(file)) {
						gotBp = true;
						break;
					}
				}
			}
			if(!gotBp) {
				try {
					creates.add(new JSBreakpoint(file, sourcepath, lineNumber));
				} catch (CoreException e) {
					Activator.errorHandler().log(e);
				}
			}
		}
		return creates.toArray(new IBreakpoint[creates.size()]);
	}
	
	public static IBreakpoint createBreakpoint(IResource resource, int lineNumber) throws CoreException {	
		// May be null when the resource has no project and no cached path; it is passed to
		// JSBreakpoint as is.
		String sourcePath = getSourcePath(resource);
		JSBreakpoint bp = new JSBreakpoint(resource, sourcePath, lineNumber);	
		return bp;
	}
	
	public static IBreakpoint[] getBreakpoints(String sourcepath, int lineNumber) {
		IBreakpoint[] breakpoints = DebugPlugin.getDefault().getBreakpointManager().getBreakpoints(ILaunchConstants.DEBUG_MODEL_ID);
		List<IBreakpoint> found = new ArrayList<IBreakpoint>();
		for(IBreakpoint br : breakpoints) {
			try {
				JSBreakpoint bp = (JSBreakpoint)br;
				String breakpointPath = bp.getSourcePath();
				if(breakpointPath != null && breakpointPath.equals(sourcepath) && lineNumber == bp.getLineNumber()) {
					found.add(bp);
				}
			} catch (CoreException e) {
				Activator.errorHandler().log(e);
			}
		}
		return found.toArray(new IBreakpoint[found.size()]);
	}
	
	/**
	 * Returns the first breakpoint of this model on the given line whose marker is on the given
	 * resource, or null.
	 */
	public static IBreakpoint getBreakpoint(IResource resource, int lineNumber) {
		IBreakpoint[] breakpoints = DebugPlugin.getDefault().getBreakpointManager().getBreakpoints(ILaunchConstants.DEBUG_MODEL_ID);
		for(IBreakpoint br : breakpoints) {
			try {
				JSBreakpoint bp = (JSBreakpoint)br;
				if(bp.getLineNumber() == lineNumber) {
					IMarker marker = bp.getMarker();
					if(marker != null) {
						IResource res = marker.getResource();
						if(res != null && res.equals(resource)) {
							return bp;
						}
					}
				}
			} catch (CoreException e) {
				Activator.errorHandler().log(e);
			}
		}
		return null;
	}
	
	/**
	 * Falls back to the project name when appinfo is missing, unreadable or not valid JSON, has no
	 * id, or readJSONObject returns null.
	 */
	public static String getAppIdForProject(IProject project){
		IFile appinfo = project.getFile(IProjectConstants.APPINFO_JSON);
		if(appinfo.exists()){
			try{
				JSONObject json = JsonUtil.readJSONObject(appinfo.getLocation().toFile());
				if(json != null){
					return json.getString(IProjectConstants.APPINFO_JSON_ATTR_ID);
				}
			}catch(IOException x){
				
			}catch(JSONException x){
				
			}
		}
		// when we can't read it for any reason, we just try to guess
		// based on the project name
		return project.getName();
	}

}
