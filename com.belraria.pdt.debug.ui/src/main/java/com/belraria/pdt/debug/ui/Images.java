package com.belraria.pdt.debug.ui;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.plugin.AbstractUIPlugin;

@SuppressWarnings("restriction")
public class Images 
{
	/** Root directory <code>icons</code>. */
	public static final IPath ICONS_PATH = new Path("$nl$/icons"); //$NON-NLS-1$

	// Launch config tab icons
	public static final IPath MAIN_TAB = ICONS_PATH.append("main_tab.png"); //$NON-NLS-1$
	public static final IPath TARGET_TAB = ICONS_PATH.append("target_tab.png"); //$NON-NLS-1$
	public static final IPath PARAMETERS_TAB = ICONS_PATH.append("parameters_tab.gif"); //$NON-NLS-1$

	/**
	 * Gets the image descriptor with the specified path. If no such image
	 * descriptor exists, <code>null</code> is returned.
	 * 
	 * @param path Path within this plug-in.
	 * @return The image descriptor or <code>null</code>.
	 */
	public static ImageDescriptor getImageDescriptor(IPath path)
	{
		return AbstractUIPlugin.imageDescriptorFromPlugin(Activator.PLUGIN_ID, path.toString());
	}

	/**
	 * Gets the image with the specified path. If no such image descriptor
	 * exists, <code>null</code> is returned.
	 * 
	 * @param path Path within this plug-in.
	 * @return The image or <code>null</code>.
	 */
	public static Image getImage(IPath path)
	{
		final ImageDescriptor imageDescriptor = getImageDescriptor(path);
		if (imageDescriptor != null)
		{
			// Each call allocates a new SWT image; the caller owns it and must dispose it.
			return imageDescriptor.createImage();
		}
		// Also reached when the path names no file in this plug-in.
		return null;
	}
}
