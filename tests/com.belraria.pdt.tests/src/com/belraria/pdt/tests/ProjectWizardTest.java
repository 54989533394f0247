/*
 * Runs the project wizards through UiTestUtil as a user would, then checks the workspace. The
 * checks cover the created project, its nature, the app info JSON holding what was typed, the
 * generated files and the editor left open. appInfoFieldsAreValidatedLive instead walks invalid
 * values through the fields, reading the page's error message and the Finish button's state after
 * each edit. It closes the dialog at the end, so no project is made.
 */
package com.belraria.pdt.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;


import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PlatformUI;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.belraria.pdt.core.CorePlugin;
import com.belraria.pdt.core.util.AppUtil;

public class ProjectWizardTest {

	/**
	 * Returns only a handle; the project need not exist, which the last test checks with exists().
	 */
	private static IProject project(String name) {
		return ResourcesPlugin.getWorkspace().getRoot().getProject(name);
	}

	/** Job 2: File > New > Mojo Application. */
	@Test
	public void newMojoApplication() throws Exception {
		UiTestUtil.Dialog dialog = UiTestUtil.openWizard("com.belraria.pdt.ui.wizards.newProject", StructuredSelection.EMPTY);
		Shell shell = dialog.getShell();
		// The Title field follows the project name until it is edited, so it is read before a
		// title is typed.
		UiTestUtil.type(shell, "&Project name:", "MyApp");
		assertEquals("MyApp", UiTestUtil.textAfter(shell, "Title:").getText(), "title follows the project name");
		UiTestUtil.type(shell, "Title:", "My App");
		UiTestUtil.type(shell, "Vendor:", "Acme Inc");
		// The expected id comes from vendor "Acme Inc" and title "My App", lower-cased with spaces
		// removed and joined as com.acmeinc.myapp.
		assertEquals("com.acmeinc.myapp", UiTestUtil.textAfter(shell, "Id:").getText(), "id computed from vendor and title");
		UiTestUtil.type(shell, "Version:", "2.1.0");
		assertTrue(dialog.canFinish());
		dialog.finish();

		IProject project = project("MyApp");
		assertTrue(project.exists());
		assertTrue(CorePlugin.hasPalmNature(project));
		JSONObject appInfo = AppUtil.getAppInfo(project);
		assertEquals("My App", appInfo.getString("title"));
		assertEquals("com.acmeinc.myapp", appInfo.getString("id"));
		assertEquals("2.1.0", appInfo.getString("version"));
		assertEquals("Acme Inc", appInfo.getString("vendor"));
		assertTrue(project.getFile("sources.json").exists());
		assertTrue(project.getFile("app/assistants/stage-assistant.js").exists());
		// The wizard is expected to leave appinfo.json open as the active editor once Finish has
		// run.
		IEditorPart editor = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();
		assertNotNull(editor, "appinfo.json is opened");
		assertEquals("appinfo.json", editor.getEditorInput().getName());
	}

	/** Job 3: the Hello World application command opens its wizard. */
	@Test
	public void helloWorldApplicationCommand() throws Exception {
		// finishCommandWizard returns the title of the window the command opens and fails if
		// Finish left that dialog open.
		assertEquals("New Hello World Application",
				UiTestUtil.finishCommandWizard("com.belraria.pdt.ui.helloWorldApp", "&Project name:", "Hello"));

		IProject project = project("Hello");
		assertTrue(CorePlugin.hasPalmNature(project));
		// Only the ".hello" ending, taken from the project name Hello, is checked, since no vendor
		// or id is typed here.
		assertTrue(AppUtil.getAppId(project).endsWith(".hello"), AppUtil.getAppId(project));
		assertTrue(project.getFile("app/views/first/first-scene.html").exists());
		assertTrue(project.getFile("app/assistants/first-assistant.js").exists());
	}

	/** Job 4: an empty project has the nature and nothing else. */
	@Test
	public void emptyProject() throws Exception {
		UiTestUtil.Dialog dialog = UiTestUtil.openWizard("com.belraria.pdt.ui.wizards.emptyProject", StructuredSelection.EMPTY);
		UiTestUtil.type(dialog.getShell(), "&Project name:", "Empty");
		dialog.finish();

		IProject project = project("Empty");
		assertTrue(CorePlugin.hasPalmNature(project));
		// Every member must be a dot-file such as .project, so any generated content fails the
		// test.
		for (org.eclipse.core.resources.IResource member : project.members()) {
			assertTrue(member.getName().startsWith("."), "unexpected " + member.getName());
		}
	}

	@Test
	public void appInfoFieldsAreValidatedLive() throws Exception {
		UiTestUtil.Dialog dialog = UiTestUtil.openWizard("com.belraria.pdt.ui.wizards.newProject", StructuredSelection.EMPTY);
		try {
			Shell shell = dialog.getShell();
			UiTestUtil.type(shell, "&Project name:", "Checked");
			// The project name alone enables Finish, so the other app info fields start out valid.
			assertTrue(dialog.canFinish());

			UiTestUtil.type(shell, "Title:", "");
			assertEquals("A title is required", dialog.getCurrentPage().getErrorMessage());
			assertFalse(dialog.canFinish());
			UiTestUtil.type(shell, "Title:", "Checked");

			// A single space counts as an invalid vendor and is shown quoted in the message.
			UiTestUtil.type(shell, "Vendor:", " ");
			assertEquals("\" \" is not a valid vendor", dialog.getCurrentPage().getErrorMessage());
			assertFalse(dialog.canFinish());
			UiTestUtil.type(shell, "Vendor:", "Acme");

			// A two-part version such as "1.0" is rejected, while the three-part "1.0.0" typed
			// next is accepted.
			UiTestUtil.type(shell, "Version:", "1.0");
			assertEquals("\"1.0\" is not a valid version", dialog.getCurrentPage().getErrorMessage());
			assertFalse(dialog.canFinish());
			UiTestUtil.type(shell, "Version:", "1.0.0");

			// A bad project name followed by a valid app info edit must keep Finish disabled: the
			// edit must not clear the name's error.
			UiTestUtil.type(shell, "&Project name:", "Bad/Name");
			UiTestUtil.type(shell, "Version:", "1.0.1");
			assertFalse(dialog.canFinish(), "an app info edit keeps the project name's error");
			UiTestUtil.type(shell, "&Project name:", "Checked");

			UiTestUtil.type(shell, "Id:", "Bad Id");
			assertEquals("\"Bad Id\" is not a valid id", dialog.getCurrentPage().getErrorMessage());
			assertFalse(dialog.canFinish());

			// Once an id has been typed, changing the title must no longer recompute it.
			UiTestUtil.type(shell, "Id:", "com.acme.checked");
			UiTestUtil.type(shell, "Title:", "Other Title");
			assertEquals("com.acme.checked", UiTestUtil.textAfter(shell, "Id:").getText(), "a typed id is kept");
			assertTrue(dialog.canFinish());
		} finally {
			// Closing cancels the wizard; the check after the block confirms no project was
			// created.
			dialog.close();
		}
		assertFalse(project("Checked").exists());
	}
}
