package com.belraria.pdt.ui;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.plugin.AbstractUIPlugin;

public class Images {

	/**
	 * $nl$ lets lookup prefer locale-specific icons.
	 */
	public static final IPath ICONS_PATH = new Path("$nl$/icons");

	public static ImageDescriptor getImageDescriptor(IPath path) {
		return AbstractUIPlugin.imageDescriptorFromPlugin(UIPlugin.PLUGIN_ID, path.toString());
	}

	public static Image getImage(IPath path) {
		ImageDescriptor imageDescriptor = Images.getImageDescriptor(path);
		if (imageDescriptor != null) {
			// Each call makes a new Image; the caller must dispose it.
			return imageDescriptor.createImage();
		}
		return null;
	}
	
}
