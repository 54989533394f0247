/*
 * Exercises launch configuration tab groups outside the launch dialog. tabGroup builds the group
 * for a configuration type and mode, gives each tab a proxy dialog and creates its controls in a
 * throwaway shell. The tests then type into the widgets through UiTestUtil and read the tabs'
 * error messages, as well as the attributes performApply writes back. Each test disposes its shell
 * in a finally block, which also disposes the tab controls made inside it.
 */
package com.belraria.pdt.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.internal.ui.launchConfigurations.LaunchConfigurationPresentationManager;
import org.eclipse.debug.ui.ILaunchConfigurationDialog;
import org.eclipse.debug.ui.ILaunchConfigurationTab;
import org.eclipse.debug.ui.ILaunchConfigurationTabGroup;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ISetSelectionTarget;
import org.junit.jupiter.api.Test;

import com.belraria.pdt.debug.core.IDebugConstants;
import com.belraria.pdt.debug.core.launch.ILaunchConstants;

@SuppressWarnings("restriction")
public class LaunchTabsTest {

	/**
	 * Depth-first search for the first multi-line Text under root, root included, returning null
	 * when there is none; the test relies on the first one found in the Parameters tab being its
	 * JSON field.
	 */
	private static Text multiLineText(Control root) {
		if (root instanceof Text && (root.getStyle() & SWT.MULTI) != 0) {
			return (Text) root;
		}
		if (root instanceof Composite) {
			for (Control child : ((Composite) root).getChildren()) {
				Text found = multiLineText(child);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The tab group of the configuration's type as the launch dialog makes it, its tabs' controls in the shell. */
	private static ILaunchConfigurationTabGroup tabGroup(ILaunchConfigurationWorkingCopy config, String mode, Shell shell) throws Exception {
		ILaunchConfigurationTabGroup group = LaunchConfigurationPresentationManager.getDefault().getTabGroup(config.getType(), mode);
		// The dialog is a dynamic proxy whose getMode answers the mode passed in, while every
		// other method answers null, so tabs calling back into the dialog get no effect.
		ILaunchConfigurationDialog dialog = (ILaunchConfigurationDialog) Proxy.newProxyInstance(LaunchTabsTest.class.getClassLoader(),
				new Class<?>[] { ILaunchConfigurationDialog.class },
				(proxy, method, args) -> method.getName().equals("getMode") ? mode : null);
		// createTabs must run before getTabs, and each tab gets its dialog before createControl,
		// so the tab has a dialog from the moment its controls exist.
		group.createTabs(dialog, mode);
		for (ILaunchConfigurationTab tab : group.getTabs()) {
			tab.setLaunchConfigurationDialog(dialog);
			// Each tab gets its own composite, so a label search from one tab's control stays
			// within that tab.
			tab.createControl(new Composite(shell, SWT.NONE));
		}
		return group;
	}

	/** Job 7: the Mojo Application tabs edit and validate a launch configuration. */
	@Test
	public void mojoApplicationTabs() throws Exception {
		Devices.project("TabsApp", Map.of("appinfo.json", "{\"id\": \"com.example.tabs\"}"));
		ILaunchConfigurationWorkingCopy config = Devices.config(ILaunchConstants.PALM_LAUNCH_CONFIGURATION_TYPE, "tabs");
		Shell shell = new Shell();
		try {
			ILaunchConfigurationTabGroup group = tabGroup(config, ILaunchManager.RUN_MODE, shell);
			ILaunchConfigurationTab[] tabs = group.getTabs();
			assertEquals("Main", tabs[0].getName());
			assertEquals("Target", tabs[1].getName());
			assertEquals("Parameters", tabs[2].getName());
			// Defaults come first and the project list second, so initializeFrom sees a project
			// but no app ID, which the Main tab reports as its error until the ID is typed.
			group.setDefaults(config);
			config.setAttribute(ILaunchConstants.ATTR_PROJECT_LIST, "TabsApp");
			group.initializeFrom(config);

			Control main = tabs[0].getControl();
			assertEquals("App ID is required", tabs[0].getErrorMessage());
			UiTestUtil.type(main, "App ID:", "com.example.tabs");
			assertNull(tabs[0].getErrorMessage());
			UiTestUtil.click(main, "Start in &inspector mode");

			Control target = tabs[1].getControl();
			assertNull(tabs[1].getErrorMessage());
			// setSelection alone notifies no listener; the click on the "Device name:" button that
			// follows sets and notifies, so the tab validates with the default box cleared and the
			// name still empty.
			UiTestUtil.button(target, "Use default device").setSelection(false);
			UiTestUtil.click(target, "Device name:");
			assertEquals("Device name is required", tabs[1].getErrorMessage());
			UiTestUtil.type(target, "Device name:", "phone");
			assertNull(tabs[1].getErrorMessage());

			Control params = tabs[2].getControl();
			UiTestUtil.type(params, "logLevel:", "");
			assertEquals("Log level not specified", tabs[2].getErrorMessage());
			// Input the field rejects, here a third digit and then a non-digit, is expected to
			// leave the text as the empty value typed before.
			UiTestUtil.type(params, "logLevel:", "123");
			assertEquals("", UiTestUtil.textAfter(params, "logLevel:").getText(), "at most two digits");
			UiTestUtil.type(params, "logLevel:", "x");
			assertEquals("", UiTestUtil.textAfter(params, "logLevel:").getText(), "digits only");
			UiTestUtil.type(params, "logLevel:", "42");
			// The JSON field has no label for textAfter, so it is set directly; the unclosed
			// object is expected to fail the JSON check.
			multiLineText(params).setText("{\"page\": ");
			assertEquals("Parameters must contain valid JSON", tabs[2].getErrorMessage());
			multiLineText(params).setText("{\"page\": 2}");
			assertNull(tabs[2].getErrorMessage());

			// performApply writes every tab back: project list, app ID and inspector flag from
			// Main, device from Target, level and parameters from Parameters.
			group.performApply(config);
			assertEquals("TabsApp", config.getAttribute(ILaunchConstants.ATTR_PROJECT_LIST, ""));
			assertEquals("com.example.tabs", config.getAttribute(ILaunchConstants.ATTR_APP_ID, ""));
			assertTrue(config.getAttribute(ILaunchConstants.ATTR_INSPECTABLE, false));
			assertEquals(false, config.getAttribute(ILaunchConstants.ATTR_USE_DEFAULT_DEVICE, true));
			assertEquals("phone", config.getAttribute(ILaunchConstants.ATTR_DEVICE_NAME, ""));
			assertEquals(42, config.getAttribute(ILaunchConstants.ATTR_LOG_LEVEL, 0));
			// Launch parameters are stored as a JSON string, parsed here to read back page 2.
			assertEquals(2, new org.json.JSONObject(config.getAttribute(ILaunchConstants.ATTR_LAUNCH_PARAMS_JSON, "")).getInt("page"));

			// With the stored level changed from 42 to 7, reinitialising must show 7, proving the
			// field is refilled from the configuration.
			config.setAttribute(ILaunchConstants.ATTR_LOG_LEVEL, 7);
			group.initializeFrom(config);
			assertEquals("7", UiTestUtil.textAfter(params, "logLevel:").getText(), "the configuration's level replaces the one shown");

			// The service project's services.json names the service id, and the owner project's
			// packageinfo.json lists that service and names the app com.example.tabs.owner. With
			// the service project selected, a fresh configuration's App ID is expected to be found
			// through this link.
			IProject service = Devices.project("TabsService", Map.of("services.json", "{\"id\": \"com.example.tabs.service\"}",
					"packageinfo.json", "{\"id\": \"com.example.tabs.servicepkg\"}"));
			Devices.project("TabsOwner", Map.of("packageinfo.json",
					"{\"id\": \"com.example.tabs.ownerpkg\", \"app\": \"com.example.tabs.owner\", \"services\": [\"com.example.tabs.service\"]}"));
			// showView opens or activates the Project Explorer so that the selection made in it is
			// the workbench's current selection.
			IViewPart explorer = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView(IPageLayout.ID_PROJECT_EXPLORER);
			((ISetSelectionTarget) explorer).selectReveal(new StructuredSelection(service));
			group.initializeFrom(Devices.config(ILaunchConstants.PALM_LAUNCH_CONFIGURATION_TYPE, "selected"));
			assertEquals("com.example.tabs.owner", UiTestUtil.textAfter(main, "App ID:").getText(),
					"the selected project's package names no app: the app of the package using its service");
		} finally {
			shell.dispose();
		}
	}

	/** Job 11: the Connect tab of a configuration whose device is gone. */
	@Test
	public void connectTabWithoutItsDevice() throws Exception {
		// Only attributes are set on this configuration; the device named "gone" is expected not
		// to be found, so the first tab of the debug-mode group reports that no device is
		// selected.
		ILaunchConfigurationWorkingCopy config = Devices.config("com.belraria.pdt.debug.core.launch.remoteDebug", "gone");
		config.setAttribute(IDebugConstants.ATTR_DEVICE_NAME, "gone");
		config.setAttribute(IDebugConstants.ATTR_APP_ID, "com.example.gone");
		Shell shell = new Shell();
		try {
			ILaunchConfigurationTab tab = tabGroup(config, ILaunchManager.DEBUG_MODE, shell).getTabs()[0];
			tab.initializeFrom(config);
			assertEquals("No device selected", tab.getErrorMessage());
		} finally {
			shell.dispose();
		}
	}
}
