/*
 * Caches JavaScript sources fetched from a remote debug session in two linked places. One is a
 * directory per session under the plug-in state location's .debugCache folder. The other is a
 * hidden .webosdebug workspace project whose per-session folder is a linked resource pointing at
 * that directory. downloadFile maps a remote source path to a relative .js path and asks the
 * session registered in the Activator to fetch the script into the directory. It waits up to 30
 * seconds, then creates the project and link only if the file arrived. getRemoteSourcePath
 * reverses the mapping, and purge or purgeAllCaches remove one or all sessions.
 */
package com.belraria.pdt.debug.core;

import com.belraria.pdt.core.util.FileUtil;
import com.belraria.pdt.debug.core.model.RemoteDebugSession;
import com.belraria.webos.tools.internal.debugger.AppDebugSession;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;

public class DebugSourceCache  {
	
	private String cacheId;
	private IPath baseLocation;
	private IPath location;
	
	
	/**
	 * cacheId is both the directory name under .debugCache and the folder name in the workspace
	 * project, which keeps the link and its target aligned; session s1 gives
	 * <state>/.debugCache/s1 and .webosdebug/s1.
	 */
	DebugSourceCache(IPath stateLocation, String sessionId) {
		this.cacheId = sessionId;
		baseLocation = stateLocation.append(".debugCache");
		location = baseLocation.append(sessionId);
	}


	/**
	 * The workspace project is deleted before the directory because its folders are links into
	 * that directory; a CoreException from the delete is ignored so the directory is still
	 * removed.
	 */
	public static void purgeAllCaches(IPath stateLoc) {
		try {
			IProject proj = getWorkspaceProject();		
			if (proj.exists())
				proj.delete(true, null);
		} catch (CoreException e) {
		}
		FileUtil.rmdir(stateLoc.append(".debugCache").toFile());
	}


	public static String getRemoteSourcePath(IResource res) {
		if (res.getProject().equals( getWorkspaceProject() )) {			
			IPath path = res.getProjectRelativePath();
			path = path.removeFirstSegments(1);			
			return "file:///" + path.toString();
		} else {
			return null;
		}
	}	
	
	/**
	 * Same two-step removal as purgeAllCaches, limited to this session's linked folder and
	 * directory.
	 */
	public void purge() {
		try {
			IFolder folder = getWorkspaceSourceFolder();
			if (folder.exists())
				folder.delete(true, null);
		} catch (CoreException e) {
		}
		FileUtil.rmdir(location.toFile());
	}


	/**
	 * Only looks the file up; it neither downloads it nor creates the folder, so the returned
	 * handle may not exist. The refresh syncs the workspace with whatever an earlier download left
	 * on disk.
	 */
	public IFile getWorkspaceFile(RemoteSourceFile src) {

		IPath cachePath = getCachePath(src);
		IFolder folder = getWorkspaceSourceFolder();
		IFile wkFile = folder.getFile(cachePath);
		
        try {
            wkFile.refreshLocal(IResource.DEPTH_ZERO, null);
        } catch (CoreException e) {
            // ignore 
        }
		
		return wkFile;
	}

	
	/**
	 * Fetches the file straight into the session directory. The project and linked folder are
	 * created only when the file exists afterwards; otherwise the plain handle is returned and may
	 * not exist. Refresh errors are ignored.
	 */
	public IFile downloadFile(RemoteSourceFile src) throws CoreException {

		IPath cachePath = getCachePath(src);
		File file = location.append(cachePath).toFile();
		
		downloadFile(src, file);
		
		IFolder folder;
		if (file.exists())
			folder = createWorkspaceSourceFolder(null);
		else
			folder = getWorkspaceSourceFolder();
		
		IFile wkFile = folder.getFile(cachePath);
		
        try {
            wkFile.refreshLocal(IResource.DEPTH_ZERO, null);
        } catch (CoreException e) {
            // ignore 
        }
		
		return wkFile;
	}


	private IPath getCachePath(RemoteSourceFile src) {

		String srcPath = src.getSourcePath();			
		if (srcPath.startsWith("file://"))  // strip off file:// spec
			srcPath = srcPath.substring("file://".length());
		
		IPath cachePath = new Path(srcPath).setDevice(null).makeRelative();
		// Leading .. segments are dropped so the result stays inside the cache directory:
		// ../../lib/x.js maps to lib/x.js.
		while (cachePath.segmentCount() > 0 && "..".equals(cachePath.segment(0)))
			cachePath = cachePath.removeFirstSegments(1);
		String ext = cachePath.getFileExtension();
		// Every cached file ends in .js; a path without an extension, such as foo, becomes foo.js.
		if (ext == null || ! ext.equals("js"))
			cachePath = cachePath.removeFileExtension().addFileExtension("js");
		
		return cachePath;
	}


	/**
	 * Returns a handle that may not exist yet; createWorkspaceProject is what creates it.
	 */
	public static IProject getWorkspaceProject() {
        IWorkspace wkSpace = ResourcesPlugin.getWorkspace();
        IWorkspaceRoot root = wkSpace.getRoot();
        IProject proj = root.getProject(".webosdebug");
        return proj;
	}
	
	
	public IFolder getWorkspaceSourceFolder() {
		
		IProject proj = getWorkspaceProject();
		IFolder folder = proj.getFolder(cacheId);
		return folder;
	}


	private IProject createWorkspaceProject(IProgressMonitor monitor) throws CoreException {

		IProject proj = getWorkspaceProject();
		if (! proj.exists()) {
			// Created hidden and opened at once so that folders can be added to it.
			proj.create(null, IResource.HIDDEN, monitor);
			proj.open(null);
		}
		
		return proj;
	}
	
	
	private IFolder createWorkspaceSourceFolder(IProgressMonitor monitor) throws CoreException {
	
		IProject proj = createWorkspaceProject(monitor);
		IFolder folder = proj.getFolder(cacheId);
		if (! folder.exists()) {
			// ALLOW_MISSING_LOCAL lets the link be made even when the target directory is absent.
			folder.createLink(location, IResource.HIDDEN|IResource.ALLOW_MISSING_LOCAL,  monitor);
			folder.refreshLocal(IResource.DEPTH_ZERO, monitor);
		}

		return folder;
	}


	
	/**
	 * Nothing is fetched for a script id of -1 or for a session id with no registered session. The
	 * registered session must be a RemoteDebugSession for the cast to succeed.
	 */
	private void downloadFile(RemoteSourceFile src, File file) {

		int scriptId = src.getScriptId();
		if (scriptId !=  -1) {
			
			RemoteDebugSession session = (RemoteDebugSession) Activator.getDefault()
											.getDebugSession(src.getSessionId());
			
			if (session == null)
				return;
			// Set by either listener callback, so success and failure both end the wait; whether
			// the file exists afterwards tells the caller which one happened.
			final AtomicBoolean result = new AtomicBoolean();
			
			session.fetchSourceFile(file, scriptId, new AppDebugSession.SourceFetchListener() {
				public void fetchSuccess() {
					result.set(true);
				}				
				public void fetchFailed() {
					result.set(true);
				}
			});
			
			// Wait for download to complete, or error. Max: 30 seconds
			long timer = 30000;
			// Polls every 100 ms; starting at 30000 ms that allows at most 300 sleeps. On timeout
			// the method returns without an error.
			while (! result.get() && timer > 0) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					// Restores the interrupt flag and stops waiting.
					Thread.currentThread().interrupt();
					return;
				}
				timer -= 100;
			}
		}
		
	}
	
	
}
