/*
 * Runs the remote debugger end to end against an emulator device. installedApp packages a
 * generated project, installs it and launches it, and toggleBreakpoint sets line breakpoints
 * through the editor's toggle target. debug launches a remote debug configuration, while
 * suspendedAt and deviceBreakpoints poll the thread and the device's own breakpoint list. The
 * tests set breakpoints before calling debug, and changes made during the session are expected to
 * reach the device. cleanUp removes this debug model's breakpoints and terminates every launch
 * after each test.
 */
package com.belraria.pdt.tests;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IBreakpointManager;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IStackFrame;
import org.eclipse.debug.core.model.IThread;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.debug.ui.actions.IToggleBreakpointsTarget;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.text.TextSelection;
import org.eclipse.jface.text.IDocument;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.ITextEditor;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.belraria.pdt.debug.core.IDebugConstants;
import com.belraria.pdt.debug.core.SourceUtil;
import com.belraria.pdt.debug.core.model.RemoteDebugSession;
import com.belraria.pdt.debug.core.model.RemoteDebugTarget;
import com.belraria.pdt.debug.ui.editor.RemoteSourceEditorInput;
import com.belraria.pdt.debug.ui.editor.RemoteSourceFetchEditor;
import com.belraria.webos.device.Device;
import com.belraria.webos.device.DeviceConnection;
import com.belraria.webos.tools.appmanager.AppManager;
import com.belraria.webos.tools.internal.debugger.Dispatcher;
import com.belraria.webos.tools.packagemanager.PackageManager;
import com.belraria.webos.tools.packager.HiddenFilesFilter;
import com.belraria.webos.tools.packager.PackageConfig;
import com.belraria.webos.tools.packager.Packager;

public class RemoteDebugTest {

	/**
	 * The script's lines, counted from 1, are what the tests break on: 5 and 10 hold "this.count =
	 * 0;", 6 "this.count++;", 7 the log call and 9 the cleanup header. The downloaded source is
	 * compared with this string, so it must match byte for byte.
	 */
	static final String SCRIPT = "function MainAssistant() {\n}\n\nMainAssistant.prototype.setup = function() {\n"
			+ "\tthis.count = 0;\n\tthis.count++;\n\tMojo.Log.info(\"count\", this.count);\n};\n"
			+ "MainAssistant.prototype.cleanup = function() {\n\tthis.count = 0;\n};\n";

	/**
	 * The workspace breakpoint manager, shared by all tests; cleanUp uses it to delete this debug
	 * model's breakpoints.
	 */
	private static final IBreakpointManager breakpoints = DebugPlugin.getDefault().getBreakpointManager();

	/** An app installed and running on the emulator, its project in the workspace. */
	static IProject installedApp(String appId) throws Exception {
		// The project is named after the app id, and debug passes the same id as its project list.
		IProject project = Devices.project(appId, Map.of("appinfo.json", "{\"id\": \"" + appId + "\"}",
				"app/assistants/main-assistant.js", SCRIPT));
		DeviceConnection connection = Devices.device("emulator").connect();
		PackageConfig config = new PackageConfig();
		config.addSource(project.getLocation().toFile(), new HiddenFilesFilter());
		// The package goes to a temporary .ipk file, named after the app id, before it is
		// installed over the device connection.
		File ipk = File.createTempFile(appId, ".ipk");
		new Packager().createPackage(config, ipk);
		new PackageManager(connection).installPackage(ipk);
		new AppManager(connection).launchApp(appId, true, new JSONObject());
		return project;
	}

	/** Toggles a breakpoint at the line of the app's script, as the editor's ruler does. */
	static IBreakpoint toggleBreakpoint(IProject project, int line) throws Exception {
		IFile file = project.getFile("app/assistants/main-assistant.js");
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		ITextEditor editor = (ITextEditor) IDE.openEditor(page, file, "org.eclipse.ui.DefaultTextEditor");
		IDocument document = editor.getDocumentProvider().getDocument(editor.getEditorInput());
		// Callers give 1-based lines while IDocument counts from 0, hence line - 1; the empty
		// selection sits at the start of that line.
		ITextSelection selection = new TextSelection(document, document.getLineOffset(line - 1), 0);
		IToggleBreakpointsTarget target = DebugUITools.getToggleBreakpointsTargetManager().getToggleBreakpointsTarget(editor, selection);
		target.toggleLineBreakpoints(editor, selection);
		// Returns the breakpoint now at the line, or null when the toggle removed it, which the
		// test uses to check a toggle off.
		return SourceUtil.getBreakpoint(file, line);
	}

	/** Connects the remote debugger to the app the way the Connect tab configures it. */
	static ILaunch debug(String appId) throws Exception {
		Device emulator = Devices.device("emulator");
		ILaunchConfigurationWorkingCopy config = Devices.config("com.belraria.pdt.debug.core.launch.remoteDebug", appId);
		config.setAttribute(IDebugConstants.ATTR_PROJECT_LIST, appId);
		config.setAttribute(IDebugConstants.ATTR_DEVICE_NAME, emulator.getId());
		config.setAttribute(IDebugConstants.PORT_NUMBER, IDebugConstants.DEFAULT_PORT);
		config.setAttribute(IDebugConstants.ATTR_APP_ID, appId);
		return config.doSave().launch(ILaunchManager.DEBUG_MODE, null);
	}

	static IThread suspendedAt(ILaunch launch, int line) throws Exception {
		// The target's first thread is the one polled and returned.
		IThread thread = launch.getDebugTarget().getThreads()[0];
		UiTestUtil.waitFor("a stop at line " + line, () -> {
			try {
				// Errors while the thread or frame is read count as not stopped yet, so polling
				// goes on until waitFor times out.
				return thread.isSuspended() && thread.getTopStackFrame().getLineNumber() == line;
			} catch (Exception e) {
				return false;
			}
		});
		return thread;
	}

	/** The breakpoints the device's debugger holds, by number, with their state. */
	static String deviceBreakpoints(IDebugTarget target) {
		// The target must be a RemoteDebugTarget whose session is a RemoteDebugSession, or the
		// cast throws and the error text is returned.
		RemoteDebugSession session = (RemoteDebugSession) ((RemoteDebugTarget) target).getDebugSession();
		// The listener completes the future with the response, or cancels it when the request
		// fails, which makes get throw.
		CompletableFuture<JSONObject> answer = new CompletableFuture<JSONObject>();
		try {
			session.sendRequest(session.getListBreakpointsRequest(), new Dispatcher.ResponseListener() {
				public void responseReceived(JSONObject request, JSONObject response) {
					answer.complete(response);
				}

				public void requestFailed(JSONObject request) {
					answer.cancel(false);
				}
			});
			// TreeMap orders entries by breakpoint number, so toString gives a stable form such as
			// "{1=true, 2=false}" for the tests to match.
			Map<Integer, Boolean> result = new TreeMap<Integer, Boolean>();
			// Waits at most 5 seconds for the device's answer.
			JSONArray list = answer.get(5, TimeUnit.SECONDS).getJSONObject("body").getJSONArray("breakpoints");
			for (int i = 0; i < list.length(); i++) {
				result.put(list.getJSONObject(i).getInt("number_"), list.getJSONObject(i).getBoolean("active_"));
			}
			return result.toString();
		} catch (Exception e) {
			// The error text is returned instead of thrown, so a waitFor poll simply fails to
			// match and tries again.
			return e.toString();
		}
	}

	@AfterEach
	public void cleanUp() throws Exception {
		// The true flag deletes the breakpoints' markers as well, so the next test starts with
		// none.
		breakpoints.removeBreakpoints(breakpoints.getBreakpoints(IDebugConstants.DEBUG_MODEL_ID), true);
		for (ILaunch launch : DebugPlugin.getDefault().getLaunchManager().getLaunches()) {
			launch.terminate();
		}
	}

	/** Job 11: breakpoints set, hit, disabled, removed and enabled on the device; Resume and Terminate. */
	@Test
	public void remoteDebugStopsAtBreakpoints() throws Exception {
		IProject project = installedApp("com.example.remote");
		IBreakpoint first = toggleBreakpoint(project, 5);
		IBreakpoint second = toggleBreakpoint(project, 7);
		assertNotNull(toggleBreakpoint(project, 10));
		IBreakpoint later = toggleBreakpoint(project, 9);
		// This breakpoint is disabled before any session exists, so the device should get it only
		// once it is enabled.
		later.setEnabled(false);
		// the workspace broadcasts marker changes up to 1.5 s late: a change made before the markers'
		// creation is broadcast would reach the breakpoint listeners as part of that creation
		Thread.sleep(2000);
		// Runs the UI events queued during the wait before the launch starts.
		UiTestUtil.processEvents();
		ILaunch launch = debug("com.example.remote");
		IDebugTarget target = launch.getDebugTarget();
		assertTrue(target instanceof RemoteDebugTarget);

		IThread thread = suspendedAt(launch, 5);
		assertArrayEquals(new IBreakpoint[] { first }, thread.getBreakpoints());
		IStackFrame frame = thread.getTopStackFrame();
		assertEquals("MainAssistant.prototype.setup [main-assistant.js:5]", frame.getName());

		second.setEnabled(false);
		assertNull(toggleBreakpoint(project, 10), "toggled off");
		UiTestUtil.waitFor("the device to disable one breakpoint and drop another",
				() -> deviceBreakpoints(target).equals("{1=true, 2=false}"));
		thread.resume();
		UiTestUtil.waitFor("the app to run", () -> !thread.isSuspended());
		// The short pause lets any stop at the disabled or removed breakpoint show up before the
		// check.
		Thread.sleep(500);
		assertFalse(thread.isSuspended(), "the disabled and the removed breakpoint are not hit");

		second.setEnabled(true);
		suspendedAt(launch, 7);
		assertArrayEquals(new IBreakpoint[] { second }, thread.getBreakpoints());

		// The breakpoint enabled after its creation is expected as number 4, after the dropped 3.
		later.setEnabled(true);
		UiTestUtil.waitFor("the device to get the breakpoint enabled after its creation",
				() -> deviceBreakpoints(target).equals("{1=true, 2=true, 4=true}"));
		thread.resume();
		suspendedAt(launch, 9);

		target.terminate();
		// Both the target and the launch must report terminated, after which the app must no
		// longer be running on the emulator.
		UiTestUtil.waitFor("the target to end", () -> target.isTerminated() && launch.isTerminated());
		assertFalse(thread.isSuspended(), "a terminated thread is not suspended");
		assertTrue(new AppManager(Devices.device("emulator").connect()).findRunningApp("com.example.remote") == null);
	}

	/** Job 12: a frame's script is looked up, downloaded from the target and shown. */
	@Test
	public void frameSourceDownloadedFromTarget() throws Exception {
		IProject project = installedApp("com.example.source");
		toggleBreakpoint(project, 6);
		ILaunch launch = debug("com.example.source");
		IStackFrame frame = suspendedAt(launch, 6).getTopStackFrame();

		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		IWorkbenchPage page = window.getActivePage();
		// For this frame's script the test expects the fetch editor, which offers a download,
		// rather than the workspace file.
		DebugUITools.displaySource(DebugUITools.lookupSource(frame, launch.getSourceLocator()), page);
		UiTestUtil.processEvents();
		assertTrue(page.getActiveEditor() instanceof RemoteSourceFetchEditor, String.valueOf(page.getActiveEditor()));

		// Pressing the download button is expected to replace the active editor with the remote
		// source editor, whose input is a copy cached in the .webosdebug project.
		UiTestUtil.button(window.getShell(), "Download from target").notifyListeners(org.eclipse.swt.SWT.Selection, null);
		UiTestUtil.processEvents();
		IEditorPart editor = page.getActiveEditor();
		assertEquals("com.belraria.pdt.debug.ui.remoteSourceEditor", editor.getSite().getId());
		RemoteSourceEditorInput input = (RemoteSourceEditorInput) editor.getEditorInput();
		IFile cached = input.getFile();
		assertTrue(cached.exists());
		assertEquals(".webosdebug", cached.getProject().getName());
		IDocument document = ((ITextEditor) editor).getDocumentProvider().getDocument(input);
		assertEquals(SCRIPT, document.get());
		// Editors are closed without saving so later tests start with none open.
		page.closeAllEditors(false);
	}
}
