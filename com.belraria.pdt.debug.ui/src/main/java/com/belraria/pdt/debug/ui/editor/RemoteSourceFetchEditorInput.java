/*
 * Describes a remote source file that could not be found locally as an editor input. It never
 * reports that it exists, and it is not persisted. Its tool tip is a "Source not found" message
 * that the fetch editor shows as its body text.
 */
package com.belraria.pdt.debug.ui.editor;

import com.ibm.icu.text.MessageFormat;
import com.belraria.pdt.debug.core.RemoteSourceFile;

import org.eclipse.core.runtime.PlatformObject;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;

public class RemoteSourceFetchEditorInput extends PlatformObject implements
		IEditorInput {
	private RemoteSourceFile remoteFile;

	public RemoteSourceFetchEditorInput(RemoteSourceFile remoteFile) {
		this.remoteFile = remoteFile;
	}

	public RemoteSourceFile getRemoteSourceFile() {
		return remoteFile;
	}

	public boolean exists() {
		// Always false because the source is not yet available locally.
		return false;
	}

	public ImageDescriptor getImageDescriptor() {
		return DebugUITools.getDefaultImageDescriptor(remoteFile);
	}

	public String getName() {
		return remoteFile.getName();
	}

	public IPersistableElement getPersistable() {
		return null;
	}

	public String getToolTipText() {
		// For a file named a.c this yields "Source not found for a.c".
		return MessageFormat.format(
				"Source not found for {0}", new String[]{remoteFile.getName()}
				);
	}
}
