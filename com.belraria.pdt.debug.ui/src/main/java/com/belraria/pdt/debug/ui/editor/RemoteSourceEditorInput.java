/*
 * Presents a source file fetched from a remote debug target as an Eclipse editor input backed by a
 * workspace file. Each file-facing call (exists, path, URI, storage, image) goes through getFile,
 * which asks the debug cache of the file's session for the matching workspace file. Identity and
 * hashing follow the wrapped RemoteSourceFile, so two inputs for the same remote file are treated
 * as the same input. A private workbench adapter supplies the label.
 */
package com.belraria.pdt.debug.ui.editor;

import com.belraria.pdt.debug.core.Activator;
import com.belraria.pdt.debug.core.RemoteSourceFile;

import java.net.URI;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IStorage;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.content.IContentType;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IPathEditorInput;
import org.eclipse.ui.IPersistableElement;
import org.eclipse.ui.IURIEditorInput;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.editors.text.ILocationProvider;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.model.IWorkbenchAdapter;

public class RemoteSourceEditorInput implements IFileEditorInput, IPathEditorInput, IURIEditorInput, ILocationProvider {
	
	private RemoteSourceFile remoteFile;
	private WorkbenchAdapter workbenchAdapter;
	/**
	 * A flag that callers set and read through setDownloadStarted and downloadStarted; nothing
	 * else in this class reads or changes it.
	 */
	private boolean downloadStarted = false;
	
	public RemoteSourceEditorInput(RemoteSourceFile remoteFile) {
		this.remoteFile = remoteFile;
		workbenchAdapter = new WorkbenchAdapter();
	}
	
	public RemoteSourceFile getRemoteSourceFile() {
		return remoteFile;
	}
	
	public void setDownloadStarted(boolean downloadStarted) {
		this.downloadStarted = downloadStarted;
	}
	
	public boolean downloadStarted() {
		return downloadStarted;
	}
	
	/**
	 * Equality depends only on the wrapped remote file, matching hashCode, so the workbench sees
	 * two inputs for one remote file as equal.
	 */
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		} else if (o instanceof RemoteSourceEditorInput) {
			RemoteSourceEditorInput input = (RemoteSourceEditorInput)o;
			return remoteFile.equals(input.remoteFile);
		}
		return false;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IEditorInput#exists()
	 */
	public boolean exists() {
		// True only when the debug cache's workspace file is on disk, so an input made before the
		// download finishes reports false.
		return getFile().exists();
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IEditorInput#getAdapter(java.lang.Class)
	 */
	public Object getAdapter(Class adapter) {
		if (ILocationProvider.class.equals(adapter)) {
			return this;
		}
		if (IWorkbenchAdapter.class.equals(adapter)) {
			return workbenchAdapter;
		}
		// Other adapter requests fall back to the platform adapter manager.
		return Platform.getAdapterManager().getAdapter(this, adapter);
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IEditorInput#getImageDescriptor()
	 */
	public ImageDescriptor getImageDescriptor() {
		IFile file = getFile();
		// The icon follows the content type of the workspace file; null is returned when that type
		// cannot be determined.
		IContentType contentType = IDE.getContentType(file);
		if (contentType != null) {
			// retrieve the descriptor for our content type
			return PlatformUI.getWorkbench().getEditorRegistry().getImageDescriptor(file.getName(), contentType);
		}
		return null;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IEditorInput#getName()
	 */
	public String getName() {
		return remoteFile.getName();
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IEditorInput#getToolTipText()
	 */
	public String getToolTipText() {
		return remoteFile.getSourcePath();
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IPathEditorInput#getPath()
	 */
	public IPath getPath() {
		return getFile().getLocation();
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IPathEditorInput#getPath(java.lang.Object)
	 */
	public IPath getPath(Object element) {
		if (element instanceof RemoteSourceEditorInput) {
			return ((RemoteSourceEditorInput)element).getPath();
		}
		return null;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IEditorInput#getPersistable()
	 */
	public IPersistableElement getPersistable() {
		// Returning null means the workbench does not save this input, so the editor is not
		// reopened after a restart.
		return null;
	}
	
	public int hashCode() {
		return remoteFile.hashCode();
	}


	/* (non-Javadoc)
	 * @see org.eclipse.ui.IStorageEditorInput#getStorage()
	 */
	public IStorage getStorage() throws CoreException {
		return getFile();
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IURIEditorInput#getURI()
	 */
	public URI getURI() {
		return getFile().getLocationURI();
	}

	/**
	 * Does the cache lookup again on every call, keyed by the remote file's session id, so each
	 * file-based accessor reflects the cache's current state.
	 */
	public IFile getFile() {
		String sessionId = remoteFile.getSessionId();
		return Activator.getDefault().getDebugCache(sessionId).getWorkspaceFile(remoteFile);
	}
	
	private class WorkbenchAdapter implements IWorkbenchAdapter {

		public Object[] getChildren(Object o) {
			return null;
		}

		public ImageDescriptor getImageDescriptor(Object object) {
			return null;
		}

		public String getLabel(Object o) {
			// Casts its argument to RemoteSourceEditorInput, so it must only be handed the input
			// that returned this adapter.
			return ((RemoteSourceEditorInput)o).getName();
		}

		public Object getParent(Object o) {
			return null;
		}

		
	}

}
