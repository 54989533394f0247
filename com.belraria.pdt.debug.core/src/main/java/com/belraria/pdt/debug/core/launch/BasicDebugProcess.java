/*
 * A concrete DebugProcess that adds nothing and passes the launch and id straight to the
 * superclass.
 */
package com.belraria.pdt.debug.core.launch;

import com.belraria.pdt.debug.core.model.DebugProcess;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunch;

public class BasicDebugProcess extends DebugProcess {

	public BasicDebugProcess(ILaunch launch, String id) throws CoreException {
		super(launch, id);
	}

}
