package com.belraria.pdt.debug.ui;

import com.belraria.pdt.core.CorePlugin;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.debug.ui.actions.ILaunchable;

/**
 * Makes the resources of Palm projects launchable, so that the Run As and Debug As menus
 * offer the Mojo Application launch shortcut on them.
 */
public class LaunchableAdapterFactory implements IAdapterFactory {

	/**
	 * One shared marker instance serves every resource, because it holds no state.
	 */
	private static final ILaunchable LAUNCHABLE = new ILaunchable() {
	};

	public <T> T getAdapter(Object adaptableObject, Class<T> adapterType) {
		// Only resources in projects with the Palm nature adapt. Others get null, so the shortcut
		// is not offered for them.
		if (adapterType == ILaunchable.class && adaptableObject instanceof IResource
				&& CorePlugin.hasPalmNature(((IResource) adaptableObject).getProject())) {
			return adapterType.cast(LAUNCHABLE);
		}
		return null;
	}

	public Class<?>[] getAdapterList() {
		return new Class<?>[] { ILaunchable.class };
	}
}
