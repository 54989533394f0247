/*
 * Gives the debug views their labels and the debug platform the editor for each element. Labels
 * come from each element's own name, and threads get a state suffix. getEditorInput picks the
 * input class and getEditorId maps each input class back to an editor id, so the two must agree on
 * those classes. Scripts of the device open from the session's debug cache once they have been
 * downloaded.
 */
package com.belraria.pdt.debug.ui;

import com.belraria.pdt.debug.core.Activator;
import com.belraria.pdt.debug.core.RemoteSourceFile;
import com.belraria.pdt.debug.ui.editor.RemoteSourceEditorInput;
import com.belraria.pdt.debug.ui.editor.RemoteSourceFetchEditorInput;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IStackFrame;
import org.eclipse.debug.core.model.IThread;
import org.eclipse.debug.core.model.IValue;
import org.eclipse.debug.ui.IDebugModelPresentation;
import org.eclipse.debug.ui.IValueDetailListener;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.ui.IEditorDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.FileEditorInput;

/**
 * Labels and editors of the webOS debug model's elements.
 */
public class DebugModelPresentation extends LabelProvider implements IDebugModelPresentation {

	public static final String REMOTE_SOURCE_EDITOR_ID = "com.belraria.pdt.debug.ui.remoteSourceEditor";
	public static final String REMOTE_SOURCE_FETCH_EDITOR_ID = "com.belraria.pdt.debug.ui.remoteSourceFetchEditor";

	/**
	 * Attributes from the debug view are ignored, so labels never change with view settings.
	 */
	public void setAttribute(String attribute, Object value) {
	}

	public String getText(Object element) {
		try {
			if (element instanceof IDebugTarget) {
				return ((IDebugTarget) element).getName();
			}
			if (element instanceof IThread) {
				IThread thread = (IThread) element;
				// Terminated is tested first. A JSThread reads, for example, "JavaScript
				// (Suspended)".
				return thread.getName() + (thread.isTerminated() ? " (Terminated)" : thread.isSuspended() ? " (Suspended)" : " (Running)");
			}
			if (element instanceof IStackFrame) {
				return ((IStackFrame) element).getName();
			}
		} catch (DebugException e) {
			Activator.errorHandler().log(e);
		}
		// Other elements, and any element whose name threw a logged DebugException, get null,
		// which leaves the label to the platform.
		return null;
	}

	public void computeDetail(IValue value, IValueDetailListener listener) {
		// A value whose string cannot be read gets an empty detail. The listener is still called,
		// so the detail pane gets an answer.
		String detail = "";
		try {
			detail = value.getValueString();
		} catch (DebugException e) {
		}
		listener.detailComputed(value, detail);
	}

	/**
	 * A script of the device opens from the debug cache when it was downloaded, else in the
	 * editor that offers to download it.
	 */
	public IEditorInput getEditorInput(Object element) {
		if (element instanceof RemoteSourceFile) {
			RemoteSourceFile remoteFile = (RemoteSourceFile) element;
			// The editor chosen depends on whether the script was already downloaded into the
			// debug cache of the frame's session.
			if (Activator.getDefault().getDebugCache(remoteFile.getSessionId()).getWorkspaceFile(remoteFile).exists()) {
				return new RemoteSourceEditorInput(remoteFile);
			}
			return new RemoteSourceFetchEditorInput(remoteFile);
		}
		if (element instanceof IBreakpoint) {
			// A breakpoint resolves to its marker's resource, so a breakpoint on a workspace file
			// opens that file. A breakpoint without a marker gives null.
			IMarker marker = ((IBreakpoint) element).getMarker();
			element = marker != null ? marker.getResource() : null;
		}
		if (element instanceof IFile) {
			return new FileEditorInput((IFile) element);
		}
		return null;
	}

	public String getEditorId(IEditorInput input, Object element) {
		if (input instanceof RemoteSourceEditorInput) {
			return REMOTE_SOURCE_EDITOR_ID;
		}
		if (input instanceof RemoteSourceFetchEditorInput) {
			return REMOTE_SOURCE_FETCH_EDITOR_ID;
		}
		if (input instanceof FileEditorInput) {
			IEditorDescriptor descriptor = PlatformUI.getWorkbench().getEditorRegistry()
					.getDefaultEditor(input.getName());
			// Falls back to the plain text editor when no editor is registered for the file name.
			return descriptor != null ? descriptor.getId() : "org.eclipse.ui.DefaultTextEditor";
		}
		return null;
	}
}
