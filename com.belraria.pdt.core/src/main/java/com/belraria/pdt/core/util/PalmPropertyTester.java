/*
 * Property tester for Eclipse expressions that answers isPalmProject and isMojoProject for a
 * resource or for anything adaptable to one. Both properties resolve the receiver to its project
 * and, if that project is accessible, answer with the Palm nature check. The args and
 * expectedValue parameters are never read.
 */
package com.belraria.pdt.core.util;

import com.belraria.pdt.core.CorePlugin;

import org.eclipse.core.expressions.PropertyTester;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IAdaptable;

public class PalmPropertyTester extends PropertyTester {
	private static final String PROPERTY_IS_PALM_PROJECT = "isPalmProject";
	private static final String PROPERTY_IS_MOJO_PROJECT = "isMojoProject";

	public boolean test(Object receiver, String property, Object[] args, Object expectedValue) {
		if (PROPERTY_IS_PALM_PROJECT.equals(property)){
			IProject project = getProject(receiver);

			// Requiring an accessible project, meaning one that exists and is open, avoids the
			// error that hasPalmNature logs for closed projects.
			if ((project != null) && project.isAccessible()) {
				return isPalmProject(project);
			}
		}

		if (PROPERTY_IS_MOJO_PROJECT.equals(property)) {
			IProject project = getProject(receiver);
			if (project != null && project.isAccessible()) {
				return isMojoProject(project);
			}
		}
		// Unknown properties, and receivers that have no accessible project, test false.
		return false;
	}

	private IProject getProject(Object receiver) {
		IResource resource = null;
		if (receiver instanceof IResource) {
			resource = (IResource) receiver;
		} else if (receiver instanceof IAdaptable) {
			resource = ((IAdaptable) receiver).getAdapter(IResource.class);
		}
		if (resource != null) {
			return resource.getProject();
		}
		return null;
	}

	private boolean isPalmProject(IProject project) {
		return CorePlugin.hasPalmNature(project);
	}

	private boolean isMojoProject(IProject project) {
		return CorePlugin.hasPalmNature(project);
	}
}
