/*
 * Opens the new-scene wizard in a modal dialog on the active window's shell. It passes along the
 * current selection, or an empty one when the selection is not structured. The handler returns
 * null once the dialog closes.
 */
package com.belraria.pdt.ui.wizards;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.handlers.HandlerUtil;

public class NewSceneCommandHandler extends AbstractHandler {

	@Override
	public Object execute(final ExecutionEvent event) throws ExecutionException {
		final ISelection selection = HandlerUtil.getCurrentSelection(event);
		final IWorkbenchWindow window  = HandlerUtil.getActiveWorkbenchWindow(event);
		
		IStructuredSelection structuredSelection = null;
		if (selection instanceof IStructuredSelection) {
			structuredSelection = (IStructuredSelection) selection;
		} else {
			// A null or non-structured selection (such as a text selection) becomes EMPTY, so init
			// never receives null.
			structuredSelection = StructuredSelection.EMPTY;
		}

		NewSceneWizard wizard = new NewSceneWizard();
		// init is called directly because the wizard is built here instead of through the
		// new-wizard extension. It must run before open, since addPages reads the selection.
		wizard.init(window.getWorkbench(), structuredSelection);
		WizardDialog dialog = new WizardDialog(window.getShell(), wizard);
		dialog.open();

		return null;
	}

}
