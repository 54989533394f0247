/*
 * Extends the standard new-project page with a working-set group seeded from the workbench
 * selection, so the wizard reads name, location and chosen working sets from one page.
 */
package com.belraria.pdt.ui.wizards;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.dialogs.WizardNewProjectCreationPage;

public class EmptyProjectWizardPage extends WizardNewProjectCreationPage {
	private static final String PAGE_NAME = "Empty Project Wizard Page";

	private IStructuredSelection selection;

	/**
	 * Working-set types the user may pick from in the group.
	 */
	private static final String[] WORKING_SET_TYPES = new String[] {
			"org.eclipse.ui.resourceWorkingSetPage",
			"org.eclipse.jdt.ui.JavaWorkingSetPage" };

	public EmptyProjectWizardPage(IStructuredSelection selection) {
		super(PAGE_NAME);
		setTitle("Empty Project");
		setDescription("Create an empty webOS project");
		this.selection = selection;
	}

	@Override
	public void createControl(Composite parent) {
		super.createControl(parent);
		final Composite control = (Composite) getControl();
		// Must follow super.createControl, because getControl returns the page composite only
		// after it is built.
		createWorkingSetGroup(control, selection, WORKING_SET_TYPES);
		Dialog.applyDialogFont(control);
	}

	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		if (visible) {
			// Revalidates each time the page is shown, so the Finish state reflects the current
			// field values.
			setPageComplete(validatePage());
		}
	}

	@Override
	protected boolean validatePage() {
		// Delegates unchanged to the standard name and location checks.
		return super.validatePage();
	}

}
