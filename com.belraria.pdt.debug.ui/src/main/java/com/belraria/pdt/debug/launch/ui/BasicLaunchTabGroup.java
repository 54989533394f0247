/*
 * Supplies the launch dialog with four tabs in a fixed order: main, target, parameters, then the
 * platform's common tab. The mode argument is ignored, so every launch mode gets the same tabs.
 */
package com.belraria.pdt.debug.launch.ui;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.debug.ui.AbstractLaunchConfigurationTabGroup;
import org.eclipse.debug.ui.CommonTab;
import org.eclipse.debug.ui.ILaunchConfigurationDialog;
import org.eclipse.debug.ui.ILaunchConfigurationTab;

public class BasicLaunchTabGroup extends AbstractLaunchConfigurationTabGroup {

	/**
	 * @see org.eclipse.debug.ui.ILaunchConfigurationTabGroup
	 */
	public void createTabs(ILaunchConfigurationDialog dialog, String mode) {
		List tabs = new ArrayList();
		tabs.add(new MainTab());
		tabs.add(new TargetTab());
		tabs.add(new ParamsTab());
		tabs.add(new CommonTab());
		ILaunchConfigurationTab[] array = (ILaunchConfigurationTab[]) tabs.toArray(new ILaunchConfigurationTab[tabs.size()]);
		setTabs(array);
	}
}
