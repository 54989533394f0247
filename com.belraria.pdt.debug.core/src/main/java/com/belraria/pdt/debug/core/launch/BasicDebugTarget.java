/*
 * A concrete DebugTarget with no behaviour of its own; the constructor forwards name, launch,
 * process and session to the superclass, which may throw CoreException.
 */
package com.belraria.pdt.debug.core.launch;

import com.belraria.pdt.debug.core.model.DebugProcess;
import com.belraria.pdt.debug.core.model.DebugTarget;
import com.belraria.pdt.debug.core.model.IDebugSession;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunch;

public class BasicDebugTarget extends DebugTarget {

	public BasicDebugTarget(String name, ILaunch launch, DebugProcess process, IDebugSession session) throws CoreException {
		super(name, launch, process, session);
	}

}
