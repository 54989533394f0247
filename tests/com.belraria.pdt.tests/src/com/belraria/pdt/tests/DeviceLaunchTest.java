/*
 * Runs launches onto the two test devices and checks what lands on them: the Run As shortcut, a
 * saved configuration that installs filtered files and starts the app with merged parameters, and
 * the per-app log console. Results are read straight from each device's folder tree, its
 * var/log/messages file and AppManager's list of running apps, so the Devices setup must be in
 * place before any check.
 */
package com.belraria.pdt.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Platform;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.internal.ui.DebugUIPlugin;
import org.eclipse.debug.internal.ui.launchConfigurations.LaunchShortcutExtension;
import org.eclipse.debug.ui.actions.ILaunchable;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.MessageConsole;
import org.junit.jupiter.api.Test;

import com.belraria.pdt.debug.core.launch.ILaunchConstants;
import com.belraria.pdt.debug.core.launch.LaunchUtil;
import com.belraria.webos.device.Device;
import com.belraria.webos.tools.appmanager.AppManager;
import com.belraria.webos.tools.packager.FileExclusions;

@SuppressWarnings("restriction")
public class DeviceLaunchTest {

	/**
	 * Connects anew on each call, so polling sees the device's current state.
	 */
	private static boolean running(String device, String appId) throws Exception {
		return new AppManager(Devices.device(device).connect()).findRunningApp(appId) != null;
	}

	/**
	 * Lists every regular file under the folder as a path relative to it, so a set comparison
	 * checks exactly what was installed and nothing more; walking a folder that does not exist
	 * throws.
	 */
	private static Set<String> installed(Device device, String folder) throws Exception {
		Path root = new File(device.getRoot(), folder).toPath();
		try (Stream<Path> walk = Files.walk(root)) {
			return walk.filter(Files::isRegularFile).map(p -> root.relativize(p).toString()).collect(Collectors.toSet());
		}
	}

	/** Job 8: Run As > Mojo Application on an app that a package and a service belong with. */
	@Test
	public void runAsMojoApplication() throws Exception {
		IProject app = Devices.project("ShortcutApp", Map.of("appinfo.json", "{\"id\": \"com.example.shortcut\", \"version\": \"1.0.0\"}",
				"index.html", "<html></html>"));
		IProject pkg = Devices.project("ShortcutPackage", Map.of("packageinfo.json",
				"{\"id\": \"com.example.shortcutpkg\", \"app\": \"com.example.shortcut\", \"services\": [\"com.example.shortcut.service\"]}"));
		IProject service = Devices.project("ShortcutService", Map.of("services.json", "{\"id\": \"com.example.shortcut.service\"}"));

		assertNotNull(Platform.getAdapterManager().getAdapter(app, ILaunchable.class), "Run As is offered on the project");
		// A saved configuration of the same type exists before the shortcut runs, so the lookup
		// below must find one tied to this app, not just any of its type.
		Devices.config(ILaunchConstants.PALM_LAUNCH_CONFIGURATION_TYPE, "no projects").doSave();
		// Finds the shortcut by its extension id among all registered shortcuts; get() fails the
		// test if none matches.
		LaunchShortcutExtension shortcut = DebugUIPlugin.getDefault().getLaunchConfigurationManager().getLaunchShortcuts().stream()
				.filter(s -> s.getId().equals("com.belraria.pdt.debug.ui.palmAppLaunchShortcut")).findFirst().get();
		shortcut.launch(new StructuredSelection(app), ILaunchManager.RUN_MODE);
		// The launch runs in the background, so the emulator is polled until the app shows up; a
		// connection error counts as not yet.
		UiTestUtil.waitFor("the app to run", () -> {
			try {
				return running("emulator", "com.example.shortcut");
			} catch (Exception e) {
				return false;
			}
		});

		ILaunchConfiguration config = LaunchUtil.getLaunchConfiguration(app);
		assertNotNull(config);
		assertEquals("com.example.shortcut", config.getAttribute(ILaunchConstants.ATTR_APP_ID, (String) null));
		// The saved project list covers the app plus the package and service that belong with it,
		// in any order.
		assertEquals(new HashSet<IProject>(Arrays.asList(app, pkg, service)),
				new HashSet<IProject>(Arrays.asList(LaunchUtil.getProjectsFromList(config.getAttribute(ILaunchConstants.ATTR_PROJECT_LIST, "")))));
		Device emulator = Devices.device("emulator");
		// The service and the package are installed to their own device folders, each named by its
		// id.
		assertTrue(installed(emulator, "usr/palm/services/com.example.shortcut.service").contains("services.json"));
		assertTrue(installed(emulator, "usr/palm/packages/com.example.shortcutpkg").contains("packageinfo.json"));
		// Ends every launch so the following tests start with nothing running.
		for (ILaunch launch : DebugPlugin.getDefault().getLaunchManager().getLaunches()) {
			launch.terminate();
		}
	}

	/**
	 * Builds and saves a run configuration for one project aimed at the phone rather than the
	 * default device, with log level 20 and the given parameter JSON, then launches it.
	 */
	private static ILaunch launch(IProject project, String appId, String params, boolean inspect) throws Exception {
		ILaunchConfigurationWorkingCopy config = Devices.config(ILaunchConstants.PALM_LAUNCH_CONFIGURATION_TYPE, project.getName());
		config.setAttribute(ILaunchConstants.ATTR_PROJECT_LIST, project.getName());
		config.setAttribute(ILaunchConstants.ATTR_APP_ID, appId);
		config.setAttribute(ILaunchConstants.ATTR_INSPECTABLE, inspect);
		config.setAttribute(ILaunchConstants.ATTR_USE_DEFAULT_DEVICE, false);
		config.setAttribute(ILaunchConstants.ATTR_DEVICE_NAME, "phone");
		config.setAttribute(ILaunchConstants.ATTR_LOG_LEVEL, 20);
		config.setAttribute(ILaunchConstants.ATTR_LAUNCH_PARAMS_JSON, params);
		return config.doSave().launch(ILaunchManager.RUN_MODE, null);
	}

	/** Job 9: the filtered projects are installed, the app runs with its parameters, Terminate closes it. */
	@Test
	public void launchInstallsAndRunsTheApp() throws Exception {
		File exclusions = File.createTempFile("exclusions", ".txt");
		Files.write(exclusions.toPath(), "# user exclusions\nnotes\n*.psd\n".getBytes(StandardCharsets.UTF_8));
		System.setProperty(FileExclusions.EXCLUSIONS_PROPERTY, exclusions.getPath());
		// Each extra file falls to at least one filter: .settings, .git and .hidden start with
		// '.', CVS is a version control name, the .ipk matches *.ipk, and the last two match the
		// user list.
		IProject project = Devices.project("DeviceApp", Map.of("appinfo.json", "{\"id\": \"com.example.deviceapp\"}",
				"index.html", "<html></html>", "app/assistants/main-assistant.js", "function MainAssistant() {}\n",
				".settings/org.eclipse.core.resources.prefs", "x", ".git/HEAD", "ref", "CVS/Root", "x",
				"old_1.0.0_all.ipk", "x", ".hidden", "x", "notes/todo.txt", "x", "images/art.psd", "x"));
		try {
			ILaunch launch = launch(project, "com.example.deviceapp", "{\"mojoConfig\": {\"timingEnabled\": false}, \"page\": 2}", true);

			Device phone = Devices.device("phone");
			// Only the three plain files remain, installed under the applications folder named by
			// the id in appinfo.json.
			assertEquals(Set.of("appinfo.json", "index.html", "app/assistants/main-assistant.js"),
					installed(phone, "usr/palm/applications/com.example.deviceapp"));
			assertTrue(running("phone", "com.example.deviceapp"));
			String log = Devices.log("phone");
			assertTrue(log.contains("Display on"), log);
			assertTrue(log.contains("Inspector enabled"), log);
			// Takes the last Launched line for the app, since the log may hold earlier launches of
			// it, and parses the JSON that follows "parameters ".
			String launched = Arrays.stream(log.split("\n")).filter(l -> l.contains("Launched com.example.deviceapp")).reduce((a, b) -> b).get();
			org.json.JSONObject params = new org.json.JSONObject(launched.substring(launched.indexOf("parameters ") + "parameters ".length()));
			assertEquals(2, params.getInt("page"));
			// logLevel 20 comes from the configuration and useNativeJSONParser was not given, yet
			// timingEnabled false and page 2 come through, so the given mojoConfig was merged into
			// one holding more members rather than replacing it.
			assertEquals(20, params.getJSONObject("mojoConfig").getInt("logLevel"));
			assertEquals(false, params.getJSONObject("mojoConfig").getBoolean("timingEnabled"));
			assertEquals(true, params.getJSONObject("mojoConfig").getBoolean("useNativeJSONParser"));

			launch.terminate();
			assertTrue(launch.isTerminated());
			assertTrue(!running("phone", "com.example.deviceapp"));
		} finally {
			// Clearing the property in finally keeps later tests from reading these user
			// exclusions.
			System.clearProperty(FileExclusions.EXCLUSIONS_PROPERTY);
		}
	}

	/**
	 * Returns the first message console with exactly that name, or null.
	 */
	private static MessageConsole console(String name) {
		for (IConsole console : ConsolePlugin.getDefault().getConsoleManager().getConsoles()) {
			if (console.getName().equals(name) && console instanceof MessageConsole) {
				return (MessageConsole) console;
			}
		}
		return null;
	}

	/** Job 10: the app's log from the device in a console named after it, closed with the launch. */
	@Test
	public void appLogConsole() throws Exception {
		IProject project = Devices.project("LoggingApp", Map.of("appinfo.json", "{\"id\": \"com.example.logging\"}"));
		ILaunch launch = launch(project, "com.example.logging", null, false);
		// Writes an error entry tagged with the app through the phone's state.
		Devices.device("phone").connect().getState().log("com.example.logging", "error", "Something broke");
		// The console appears asynchronously, so the test waits until it exists and shows the
		// entry.
		UiTestUtil.waitFor("the console", () -> console("com.example.logging") != null
				&& console("com.example.logging").getDocument().get().contains("Something broke"));
		String text = console("com.example.logging").getDocument().get();
		assertTrue(text.contains("info: Launched com.example.logging"), text);
		assertTrue(text.contains("error: Something broke"), text);
		// Display on is in the phone's log but not tagged with this app, so it must not reach the
		// app's console.
		assertTrue(!text.contains("Display on"), "only the app's entries");

		launch.terminate();
		// The console is expected to close once the launch is terminated and removed from the
		// launch manager.
		DebugPlugin.getDefault().getLaunchManager().removeLaunch(launch);
		UiTestUtil.waitFor("the console to close", () -> console("com.example.logging") == null);
		assertNull(console("com.example.logging"));
	}
}
