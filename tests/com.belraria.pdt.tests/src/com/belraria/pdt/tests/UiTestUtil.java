/*
 * Drives SWT widgets and JFace wizards from the test thread, which must be the display thread.
 * Controls are found depth-first by their visible label or button text and edited directly.
 * processEvents drains the event queue after each step so listeners and validation have run before
 * a test reads results. Dialog opens without blocking, so a test keeps control while its wizard
 * shows. finishCommandWizard instead queues its steps with asyncExec before executing the command,
 * so they run inside the event loop of the dialog the command opens.
 */
package com.belraria.pdt.tests;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.wizards.IWizardDescriptor;

import com.belraria.pdt.core.generator.ProjectCreator;

/**
 * Drives wizards the way a user does: typed fields, Finish pressed.
 */
public class UiTestUtil {

	public static class Dialog extends WizardDialog {
		public Dialog(IWizard wizard) {
			super(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), wizard);
			// With blocking off, open() returns at once and the caller keeps driving the dialog.
			setBlockOnOpen(false);
		}

		public void finish() {
			// finishPressed runs the wizard's finish and closes the dialog on success; the events
			// it queued are processed before returning.
			finishPressed();
			processEvents();
		}

		public boolean canFinish() {
			// Answers from the Finish button's enabled state, as the user sees it.
			return getButton(org.eclipse.jface.dialogs.IDialogConstants.FINISH_ID).isEnabled();
		}
	}

	public static Dialog openWizard(String id, IStructuredSelection selection) throws CoreException {
		IWorkbench workbench = PlatformUI.getWorkbench();
		IWizardDescriptor descriptor = workbench.getNewWizardRegistry().findWizard(id);
		assertNotNull(descriptor, "wizard " + id + " is not registered");
		// The descriptor must create a new-wizard, and init gets the selection before the dialog
		// builds any page.
		INewWizard wizard = (INewWizard) descriptor.createWizard();
		wizard.init(workbench, selection);
		Dialog dialog = new Dialog(wizard);
		dialog.open();
		processEvents();
		return dialog;
	}

	/** The text field that follows the label or button with the given text. */
	public static Text textAfter(Control root, String label) {
		if (root instanceof Composite) {
			Control[] children = ((Composite) root).getChildren();
			for (int i = 0; i < children.length; i++) {
				String text = children[i] instanceof Label ? ((Label) children[i]).getText()
						: children[i] instanceof Button ? ((Button) children[i]).getText() : null;
				// A match needs the label or button immediately followed by a Text under the same
				// parent; otherwise the search goes into that child, so the first match in
				// depth-first order wins.
				if (label.equals(text) && i + 1 < children.length && children[i + 1] instanceof Text) {
					return (Text) children[i + 1];
				}
				Text found = textAfter(children[i], label);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	public static Button button(Control root, String text) {
		// The text must match exactly, mnemonic included, e.g. "&Finish".
		if (root instanceof Button && text.equals(((Button) root).getText())) {
			return (Button) root;
		}
		if (root instanceof Composite) {
			for (Control child : ((Composite) root).getChildren()) {
				Button found = button(child, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	public static void type(Control root, String label, String value) {
		Text text = textAfter(root, label);
		assertNotNull(text, "no field " + label);
		// setText fires the field's modify listeners, and processEvents runs whatever they queued.
		text.setText(value);
		processEvents();
	}

	public static void click(Control root, String text) {
		Button button = button(root, text);
		assertNotNull(button, "no button " + text);
		// Selection is set before notifying so a checkbox or radio reads as selected in its
		// listener.
		button.setSelection(true);
		button.notifyListeners(org.eclipse.swt.SWT.Selection, new org.eclipse.swt.widgets.Event());
		processEvents();
	}

	/** Runs the event loop until the condition holds; fails after the timeout. */
	public static void waitFor(String what, java.util.function.BooleanSupplier condition) throws InterruptedException {
		// The deadline is 20 seconds; the condition is rechecked every 250 ms with events
		// processed in between, so UI-thread updates can satisfy it.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				org.junit.jupiter.api.Assertions.fail("timed out waiting for " + what);
			}
			processEvents();
			Thread.sleep(250);
		}
	}

	/**
	 * Executes a command that opens a wizard, types its fields (label, value, ...) and presses
	 * Finish; returns the wizard's window title.
	 */
	public static String finishCommandWizard(String commandId, final String... fields) throws Exception {
		final Display display = Display.getCurrent();
		// result[0] holds the window title, and result[1] an error set only when Finish left the
		// dialog open, staying null on success.
		final String[] result = new String[2];
		display.asyncExec(new Runnable() {
			public void run() {
				Shell shell = display.getActiveShell();
				// The active shell is expected to be the wizard dialog's, whose data JFace sets to
				// the window itself.
				WizardDialog dialog = (WizardDialog) shell.getData();
				result[0] = shell.getText();
				for (int i = 0; i < fields.length; i += 2) {
					type(shell, fields[i], fields[i + 1]);
				}
				button(shell, "&Finish").notifyListeners(org.eclipse.swt.SWT.Selection, null);
				// A closed dialog has a null shell, so a shell still present means Finish failed;
				// the dialog is then closed so the test does not hang.
				if (dialog.getShell() != null) {
					result[1] = "dialog did not finish: " + dialog.getCurrentPage().getErrorMessage();
					dialog.close();
				}
			}
		});
		// The queued runnable runs once the command's dialog spins the event loop; the assertion
		// afterwards fails on any error it recorded.
		PlatformUI.getWorkbench().getService(org.eclipse.ui.handlers.IHandlerService.class).executeCommand(commandId, null);
		processEvents();
		org.junit.jupiter.api.Assertions.assertNull(result[1]);
		return result[0];
	}

	public static void processEvents() {
		Display display = Display.getCurrent();
		// readAndDispatch returns false once the queue is empty, so this returns without waiting
		// for new events.
		while (display.readAndDispatch()) {
			// keep going
		}
	}

	/** A project with the Palm nature, made the way the wizards make it. */
	public static IProject palmProject(String name) throws CoreException {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		// Creates the project only when absent, at the workspace root location, then opens it.
		if (!project.exists()) {
			IPath root = ResourcesPlugin.getWorkspace().getRoot().getLocation();
			ProjectCreator.createProject(project, root, null);
			project.open(null);
		}
		return project;
	}
}
