/*
 * Supplies the tabs for the remote debug launch dialog. In debug mode these are, in order, the
 * Connect tab, the source lookup tab and the common tab. Any other mode gets an empty tab array,
 * so no tabs are shown.
 */
package com.belraria.pdt.debug.launch.ui;

import java.util.ArrayList;

import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTabGroup;
import org.eclipse.debug.ui.CommonTab;
import org.eclipse.debug.ui.ILaunchConfigurationDialog;
import org.eclipse.debug.ui.ILaunchConfigurationTab;
import org.eclipse.debug.ui.sourcelookup.SourceLookupTab;

public class RemoteDebugTabGroup extends AbstractLaunchConfigurationTabGroup {

	@SuppressWarnings("rawtypes")
	@Override
	public void createTabs(ILaunchConfigurationDialog dialog, String mode) {
		ArrayList tabs = new ArrayList();
		if (mode.equals(ILaunchManager.DEBUG_MODE)) {
			tabs.add(new RemoteDebugLaunchTab());
			tabs.add(new SourceLookupTab());
			tabs.add(new CommonTab());
		}

		setTabs((ILaunchConfigurationTab[]) tabs.toArray(new ILaunchConfigurationTab[tabs.size()]));
	}
}
