/*
 * Marks a project as a Palm webOS project. configure and deconfigure do nothing, so adding or
 * removing the nature changes no builders, and the only state is the project the platform passes
 * to setProject.
 */
package com.belraria.pdt.core;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectNature;
import org.eclipse.core.runtime.CoreException;

/**
 * The Palm webOS project nature. It adds no builders.
 */
public class PalmProjectNature implements IProjectNature {

	private IProject project;

	public void configure() throws CoreException {
	}

	public void deconfigure() throws CoreException {
	}

	public IProject getProject() {
		return project;
	}

	public void setProject(IProject project) {
		this.project = project;
	}
}
