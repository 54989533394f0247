/*
 * Drives the new-scene wizard and the hello-world scene command against application projects. It
 * checks the generated assistant and view files, their entries in sources.json and the editors
 * that are opened. appProject reuses an existing project of that name, so calling it twice for one
 * name does not regenerate its content. sceneFieldsAreValidated creates one scene, then walks a
 * second dialog through a duplicate name, a bad name, a missing project and a project without the
 * nature, closing it unfinished.
 */
package com.belraria.pdt.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.PlatformUI;
import org.json.JSONArray;
import org.junit.jupiter.api.Test;

import com.belraria.pdt.core.generator.ProjectCreator;

public class SceneWizardTest {

	/**
	 * Content is generated only when appinfo.json is absent; refreshLocal then lets the workspace
	 * pick up the files on disk.
	 */
	private static IProject appProject(String name) throws Exception {
		IProject project = UiTestUtil.palmProject(name);
		if (!project.getFile("appinfo.json").exists()) {
			// The id is built from the lower-cased name, e.g. SceneApp gives com.example.sceneapp.
			ProjectCreator.generateAppContents("new_app", project, name, "com.example." + name.toLowerCase(), "1.0.0", "Example", null);
			project.refreshLocal(IProject.DEPTH_INFINITE, null);
		}
		return project;
	}

	private static JSONArray sources(IProject project) throws Exception {
		return new JSONArray(new String(java.nio.file.Files.readAllBytes(
				project.getFile("sources.json").getLocation().toFile().toPath())));
	}

	/** Job 5: New Mojo Scene on the selected project. */
	@Test
	public void newMojoScene() throws Exception {
		IProject project = appProject("SceneApp");
		UiTestUtil.Dialog dialog = UiTestUtil.openWizard("com.belraria.pdt.ui.wizards.newScene", new StructuredSelection(project));
		assertEquals("SceneApp", UiTestUtil.textAfter(dialog.getShell(), "Project:").getText());
		UiTestUtil.type(dialog.getShell(), "Name:", "second");
		dialog.finish();

		assertTrue(project.getFile("app/assistants/second-assistant.js").exists());
		assertTrue(project.getFile("app/views/second/second-scene.html").exists());
		JSONArray sources = sources(project);
		// The new scene's assistant must be appended as the last entry's source.
		assertEquals("app/assistants/second-assistant.js", sources.getJSONObject(sources.length() - 1).getString("source"));
		// Collects the names of all open editors; both new scene files must be among them.
		String[] open = Arrays.stream(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getEditorReferences())
				.map(IEditorReference::getName).toArray(String[]::new);
		assertTrue(Arrays.asList(open).containsAll(Arrays.asList("second-assistant.js", "second-scene.html")), Arrays.toString(open));
	}

	/** Job 6: the Hello World scene command, project typed in its wizard. */
	@Test
	public void helloWorldSceneCommand() throws Exception {
		// Makes sure the project exists before the command runs; the second call after it only
		// fetches the project.
		appProject("HelloScenes");
		UiTestUtil.finishCommandWizard("com.belraria.pdt.ui.helloWorldScene", "Project:", "HelloScenes", "Name:", "greeting");

		IProject project = appProject("HelloScenes");
		String view = new String(java.nio.file.Files.readAllBytes(
				project.getFile("app/views/greeting/greeting-scene.html").getLocation().toFile().toPath()));
		assertTrue(view.contains("Hello World"));
		// The sources.json entry at index 1 is expected to carry the new scene's name under its
		// scenes key.
		assertEquals("greeting", sources(project).getJSONObject(1).getString("scenes"));
	}

	@Test
	public void sceneFieldsAreValidated() throws Exception {
		IProject project = appProject("CheckedScenes");
		// A project without the nature, created and opened only when missing, serves the "not a
		// Palm project" check.
		IProject plain = org.eclipse.core.resources.ResourcesPlugin.getWorkspace().getRoot().getProject("PlainForScenes");
		if (!plain.exists()) {
			plain.create(null);
			plain.open(null);
		}
		UiTestUtil.Dialog first = UiTestUtil.openWizard("com.belraria.pdt.ui.wizards.newScene", new StructuredSelection(project));
		UiTestUtil.type(first.getShell(), "Name:", "main");
		// Creates "main" first so the second dialog can report a duplicate name.
		first.finish();

		UiTestUtil.Dialog dialog = UiTestUtil.openWizard("com.belraria.pdt.ui.wizards.newScene", new StructuredSelection(project));
		try {
			Shell shell = dialog.getShell();
			assertFalse(dialog.canFinish(), "a name is needed");
			// An empty name appears as the page's message rather than as an error, while Finish
			// stays disabled.
			assertEquals("Scene name must be specified.", ((WizardPage) dialog.getCurrentPage()).getMessage());

			UiTestUtil.type(shell, "Name:", "main");
			assertEquals("A scene named \"main\" already exists", dialog.getCurrentPage().getErrorMessage());
			assertFalse(dialog.canFinish());

			UiTestUtil.type(shell, "Name:", "2nd scene");
			assertEquals("\"2nd scene\" is not a valid scene name", dialog.getCurrentPage().getErrorMessage());
			assertFalse(dialog.canFinish());

			// A missing project and one without the nature are both rejected. Returning to a valid
			// project with a fresh name must clear the error and enable Finish.
			UiTestUtil.type(shell, "Project:", "NoSuchProject");
			assertEquals("Project NoSuchProject does not exist", dialog.getCurrentPage().getErrorMessage());
			UiTestUtil.type(shell, "Project:", "PlainForScenes");
			assertEquals("Project PlainForScenes is not a Palm project", dialog.getCurrentPage().getErrorMessage());
			UiTestUtil.type(shell, "Project:", "CheckedScenes");
			UiTestUtil.type(shell, "Name:", "other");
			assertNull(dialog.getCurrentPage().getErrorMessage());
			assertTrue(dialog.canFinish());
		} finally {
			dialog.close();
		}
	}
}
