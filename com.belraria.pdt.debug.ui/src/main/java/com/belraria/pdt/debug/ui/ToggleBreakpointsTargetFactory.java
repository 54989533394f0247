/*
 * Offers one toggle target to the debug platform, and only when the active part is an editor of a
 * file in a project with the Palm nature. getFile is the test behind every query. Toggling a line
 * looks up an existing breakpoint at that file and line through SourceUtil and removes it, or else
 * creates and registers a new one. Method breakpoints and watchpoints are never offered.
 */
package com.belraria.pdt.debug.ui;

import com.belraria.pdt.core.CorePlugin;
import com.belraria.pdt.debug.core.SourceUtil;

import java.util.Collections;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.ui.actions.IToggleBreakpointsTarget;
import org.eclipse.debug.ui.actions.IToggleBreakpointsTargetFactory;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Toggles JavaScript line breakpoints in the editors of Palm project files.
 */
public class ToggleBreakpointsTargetFactory implements IToggleBreakpointsTargetFactory {

	private static final String TARGET_ID = "com.belraria.pdt.debug.ui.toggleJSBreakpoint";

	/**
	 * One stateless instance is shared by every caller of createToggleTarget.
	 */
	private static final IToggleBreakpointsTarget TARGET = new IToggleBreakpointsTarget() {

		public void toggleLineBreakpoints(IWorkbenchPart part, ISelection selection) throws CoreException {
			IFile file = getFile(part);
			// The selection's start line is zero-based, so a caret on the first line gives 0 + 1 =
			// 1 as the line passed to SourceUtil.
			int lineNumber = ((ITextSelection) selection).getStartLine() + 1;
			IBreakpoint breakpoint = SourceUtil.getBreakpoint(file, lineNumber);
			if (breakpoint != null) {
				// Passing true also deletes the breakpoint's marker.
				DebugPlugin.getDefault().getBreakpointManager().removeBreakpoint(breakpoint, true);
			} else {
				DebugPlugin.getDefault().getBreakpointManager().addBreakpoint(SourceUtil.createBreakpoint(file, lineNumber));
			}
		}

		public boolean canToggleLineBreakpoints(IWorkbenchPart part, ISelection selection) {
			// The cast in toggleLineBreakpoints relies on this check that the selection is a text
			// selection.
			return getFile(part) != null && selection instanceof ITextSelection;
		}

		public void toggleMethodBreakpoints(IWorkbenchPart part, ISelection selection) throws CoreException {
		}

		public boolean canToggleMethodBreakpoints(IWorkbenchPart part, ISelection selection) {
			return false;
		}

		public void toggleWatchpoints(IWorkbenchPart part, ISelection selection) throws CoreException {
		}

		public boolean canToggleWatchpoints(IWorkbenchPart part, ISelection selection) {
			return false;
		}
	};

	private static IFile getFile(IWorkbenchPart part) {
		if (part instanceof IEditorPart) {
			// The adapter gives null for inputs that are not workspace files, and those editors
			// get no toggle target.
			IFile file = ((IEditorPart) part).getEditorInput().getAdapter(IFile.class);
			if (file != null && CorePlugin.hasPalmNature(file.getProject())) {
				return file;
			}
		}
		return null;
	}

	public Set<String> getToggleTargets(IWorkbenchPart part, ISelection selection) {
		// The same getFile test decides here, in getDefaultToggleTarget and in
		// canToggleLineBreakpoints, so the three always agree.
		return getFile(part) != null ? Collections.singleton(TARGET_ID) : Collections.<String>emptySet();
	}

	public String getDefaultToggleTarget(IWorkbenchPart part, ISelection selection) {
		return getFile(part) != null ? TARGET_ID : null;
	}

	public IToggleBreakpointsTarget createToggleTarget(String targetID) {
		return TARGET_ID.equals(targetID) ? TARGET : null;
	}

	public String getToggleTargetName(String targetID) {
		return "JavaScript Breakpoints";
	}

	public String getToggleTargetDescription(String targetID) {
		return "JavaScript line breakpoints of webOS apps";
	}
}
