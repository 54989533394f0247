/*
 * Tests the debug core's rules: which projects a launch needs, how device paths map to workspace
 * files and breakpoints, and how a remote debug target reacts to debugger events. Projects come
 * from Devices.project with the given descriptor files. The last test starts a real debug launch
 * through RemoteDebugTest's helpers and terminates it even when an assertion fails.
 */
package com.belraria.pdt.tests;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IThread;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.belraria.pdt.debug.core.SourceUtil;
import com.belraria.pdt.debug.core.launch.LaunchUtil;
import com.belraria.pdt.debug.core.model.RemoteDebugTarget;

public class DebugRulesTest {

	/**
	 * Compares as a set, so the order getRequiredProjects returns is not checked.
	 */
	private static Set<IProject> required(IProject... projects) {
		return new HashSet<IProject>(Arrays.asList(LaunchUtil.getRequiredProjects(projects)));
	}

	private static Set<IProject> set(IProject... projects) {
		return new HashSet<IProject>(Arrays.asList(projects));
	}

	@Test
	public void requiredProjectsFollowPackageInfo() throws Exception {
		IProject app = Devices.project("RulesApp", Map.of("appinfo.json", "{\"id\": \"com.example.rules\"}"));
		IProject service = Devices.project("RulesService", Map.of("services.json", "{\"id\": \"com.example.rules.service\"}"));
		IProject account = Devices.project("RulesAccount", Map.of("account-template.json", "{\"templateId\": \"com.example.rules.account\"}"));
		// The package descriptor names the app, the service and the account by their ids; that is
		// the only link tying the four projects together.
		IProject pkg = Devices.project("RulesPackage", Map.of("packageinfo.json", "{\"id\": \"com.example.rules.pkg\", "
				+ "\"app\": \"com.example.rules\", \"services\": [\"com.example.rules.service\"], \"accounts\": [\"com.example.rules.account\"]}"));
		IProject alone = Devices.project("RulesAlone", Map.of("appinfo.json", "{\"id\": \"com.example.alone\"}"));
		IProject unrelated = Devices.project("RulesUnrelatedService", Map.of("services.json", "{\"id\": \"com.example.other\"}"));

		// Starting from any member yields the whole group: the app's id is listed by the package,
		// which in turn lists the service and the account.
		assertEquals(set(app, service, account, pkg), required(app), "from the app through the package that names it");
		assertEquals(set(app, service, account, pkg), required(service), "from a service through its package");
		assertEquals(set(app, service, account, pkg), required(pkg));
		assertEquals(set(alone), required(alone), "an app no package names stands alone");
		// A service whose id no package lists yields only itself.
		assertEquals(set(unrelated), required(unrelated));
		// The project list is the project names joined by commas in the given order, and parsing
		// it returns the projects in that same order.
		assertEquals("RulesApp,RulesService", LaunchUtil.getProjectListFromProjects(new IProject[] { app, service }));
		assertArrayEquals(new IProject[] { app, service }, LaunchUtil.getProjectsFromList("RulesApp,RulesService"));
	}

	@Test
	public void sourceUtilMapsDevicePathsToWorkspaceFiles() throws Exception {
		IProject project = Devices.project("MappedApp", Map.of("appinfo.json", "{\"id\": \"com.example.mapped\"}",
				"app/assistants/first-assistant.js", "function FirstAssistant() {}\n"));
		IProject guessed = Devices.project("com.example.guessed", Map.of("app/a.js", "x"));
		IFile script = project.getFile("app/assistants/first-assistant.js");
		// The expected device URL is the applications folder, then the id from appinfo.json, then
		// the file's path in the project.
		String path = "file:///usr/palm/applications/com.example.mapped/app/assistants/first-assistant.js";

		assertEquals(path, SourceUtil.getSourcePath(script));
		assertEquals("file:///usr/palm/applications/com.example.guessed/app/a.js", SourceUtil.getSourcePath(guessed.getFile("app/a.js")),
				"without appinfo.json the project name is the app id");
		// The same file is reached from a file URL and from two other folder prefixes; each holds
		// usr/palm/applications followed by the id, so all three must map to the same app,
		// relative path and workspace file.
		for (String location : new String[] { path, "/media/cryptofs/apps/usr/palm/applications/com.example.mapped/app/assistants/first-assistant.js",
				"/var/usr/palm/applications/com.example.mapped/app/assistants/first-assistant.js" }) {
			assertEquals("com.example.mapped", SourceUtil.getAppId(location));
			assertEquals("app/assistants/first-assistant.js", SourceUtil.getAppRelativePath("com.example.mapped", location));
			assertArrayEquals(new IFile[] { script }, SourceUtil.findFilesInWorkspace(location));
		}
		// A path that belongs to another app gives null rather than a relative path.
		assertNull(SourceUtil.getAppRelativePath("com.example.other", path));
		// Framework files do not lie under an applications folder, so they have no app id.
		assertNull(SourceUtil.getAppId("file:///usr/palm/frameworks/mojo/mojo.js"));
		assertEquals(0, SourceUtil.findFilesInWorkspace("file:///usr/palm/applications/com.example.missing/app/a.js").length);

		assertEquals(0, SourceUtil.getBreakpoints(path, 1).length);
		DebugPlugin.getDefault().getBreakpointManager().addBreakpoint(SourceUtil.createBreakpoint(script, 1));
		try {
			assertEquals(1, SourceUtil.getBreakpoints(path, 1).length);
			// createBreakpoints makes none for a file that already holds one at that line.
			assertEquals(0, SourceUtil.createBreakpoints(path, 1).length, "the file has one there already");
			assertTrue(SourceUtil.getBreakpoint(script, 1) != null);
		} finally {
			// Removal sits in finally so a failed assertion does not leave the breakpoint behind
			// for other tests.
			DebugPlugin.getDefault().getBreakpointManager().removeBreakpoint(SourceUtil.getBreakpoint(script, 1), true);
		}
	}

	@Test
	public void remoteTargetFollowsEventsAndResponses() throws Exception {
		// The app is installed first so the debug launch has something to start.
		RemoteDebugTest.installedApp("com.example.events");
		ILaunch launch = RemoteDebugTest.debug("com.example.events");
		try {
			RemoteDebugTarget target = (RemoteDebugTarget) launch.getDebugTarget();
			IThread thread = target.getThreads()[0];
			// A short pause gives any early suspend time to arrive before the thread is checked.
			Thread.sleep(300);
			assertFalse(thread.isSuspended(), "no breakpoints: running");

			// The first message is an event the target does not act on; the second has a type but
			// no event field.
			target.eventReceived(new JSONObject().put("event", "scriptCollected").put("body", new JSONObject()));
			target.eventReceived(new JSONObject().put("type", "event"));
			assertFalse(thread.isSuspended(), "other and broken events change nothing");

			// An uncaught exception with a source line suspends the thread although no breakpoint
			// was hit, so the thread's breakpoint list stays empty.
			target.eventReceived(new JSONObject().put("event", "exception").put("uncaught", true).put("exception", "TypeError")
					.put("body", new JSONObject().put("sourceLine", 3)));
			assertTrue(thread.isSuspended(), "an exception suspends");
			assertTrue(thread.getBreakpoints().length == 0);

			thread.resume();
			// Polls because the thread reports running only once the continue response has come
			// back, not at the moment resume is called.
			UiTestUtil.waitFor("the continue response", () -> !thread.isSuspended());
			assertEquals(0, thread.getStackFrames().length, "a running thread has no frames");

			target.disconnect();
			UiTestUtil.waitFor("the session to end", () -> target.isDisconnected() && launch.isTerminated());
		} finally {
			launch.terminate();
		}
	}
}
