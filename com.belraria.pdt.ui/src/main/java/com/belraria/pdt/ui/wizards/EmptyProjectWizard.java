/*
 * Opens a one-page wizard that creates a workspace project, or reuses one that already exists, and
 * adds the Palm nature when the project lacks it. init stores the workbench selection, and
 * addPages hands that selection to the page. performFinish reads the project handle, location and
 * working sets from the page, then runs createProject in a worker thread under the wizard
 * container's progress bar. A CoreException from the worker reaches performFinish as an
 * InvocationTargetException, and its root cause is shown in an error dialog. The config element
 * stored by setInitializationData is read later, on the UI thread, to update the perspective.
 */
package com.belraria.pdt.ui.wizards;

import com.belraria.pdt.core.CorePlugin;
import com.belraria.pdt.core.generator.ProjectCreator;
import com.belraria.pdt.ui.UIPlugin;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkingSet;
import org.eclipse.ui.IWorkingSetManager;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.wizards.newresource.BasicNewProjectResourceWizard;
import org.eclipse.ui.wizards.newresource.BasicNewResourceWizard;

public class EmptyProjectWizard extends Wizard implements INewWizard,
		IExecutableExtension {

	private EmptyProjectWizardPage mainPage;
	private IStructuredSelection selection;
	private IConfigurationElement config;

	public EmptyProjectWizard() {
		setWindowTitle("Empty Project");
		// Required so that getContainer().run in performFinish shows a progress bar for the forked
		// operation.
		setNeedsProgressMonitor(true);
		setDialogSettings(UIPlugin.getDefault().getDialogSettings());
	}

	@Override
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		this.selection = selection;
	}

	@Override
	public void addPages() {
		mainPage = new EmptyProjectWizardPage(selection);
		addPage(mainPage);
	}

	@Override
	public boolean performFinish() {
		// Page values are read here, on the UI thread, and captured as finals, because the
		// runnable below runs in a forked thread where SWT widgets cannot be touched.
		final IProject project = mainPage.getProjectHandle();
		final IPath location = mainPage.getLocationPath();
		final IWorkingSet[] selectedWorkingSets = mainPage.getSelectedWorkingSets();

		IRunnableWithProgress operation = new IRunnableWithProgress() {
			public void run(IProgressMonitor monitor)
					throws InvocationTargetException {
				try {
					createProject(project, location, selectedWorkingSets,
							monitor);
				} catch (CoreException e) {
					throw new InvocationTargetException(e);
				} finally {
					monitor.done();
				}
			}
		};

		try {
			// fork=true runs the operation off the UI thread; cancelable=false means the user
			// cannot cancel it, so the InterruptedException branch only guards the checked
			// exception.
			getContainer().run(true, false, operation);
		} catch (InterruptedException e) {
			return false;
		} catch (InvocationTargetException e) {
			// The root cause is unwrapped so the dialog shows the underlying message rather than
			// the wrapper's.
			Throwable realException = CorePlugin.errorHandler()
					.getRootCause(e.getTargetException());
			MessageDialog.openError(getShell(), "Error", realException
					.getMessage());
			return false;
		}

		return true;
	}

	private void createProject(IProject project, IPath path,
			IWorkingSet[] workingSets, IProgressMonitor monitor)
			throws CoreException {
		// Budget of 100 ticks: 30 for creation, then a drop from 70 to 30 remaining, which moves
		// the bar straight to 70, then 10 for open or refresh, 5 for the nature, 5 for working
		// sets and 10 for the UI step.
		SubMonitor subMonitor = SubMonitor.convert(monitor,
				"Creating project " + project.getName(), 100);
		try {
			// An existing project is reused untouched; setWorkRemaining below still accounts for
			// the 30 skipped ticks.
			if (!project.exists()) {
				ProjectCreator.createProject(project, path, subMonitor
						.newChild(30));
			}
			subMonitor.setWorkRemaining(70);

			subMonitor.setWorkRemaining(30);
			// A closed project is opened, while an open one is refreshed to full depth so the
			// workspace sees files written to disk.
			if (!project.isOpen()) {
				project.open(subMonitor.newChild(10));
			} else {
				project.refreshLocal(IResource.DEPTH_INFINITE, subMonitor
						.newChild(10));
			}

			subMonitor.setWorkRemaining(20);
			if (!CorePlugin.hasPalmNature(project)) {
				ProjectCreator.addPalmNature(project, subMonitor
						.newChild(5));
			}

			subMonitor.setWorkRemaining(15);
			// An empty array skips the working-set step, and its 5 ticks are absorbed by the next
			// setWorkRemaining.
			if (workingSets.length > 0) {
				IWorkingSetManager manager = PlatformUI.getWorkbench()
						.getWorkingSetManager();
				manager.addToWorkingSets(project, workingSets);
				subMonitor.worked(5);
			}

			subMonitor.setWorkRemaining(10);
			// Perspective and selection changes are UI work, so they are queued on the display
			// thread; this method does not wait for them to run.
			getShell().getDisplay().asyncExec(new Runnable() {
				public void run() {
					BasicNewProjectResourceWizard.updatePerspective(config);
					IWorkbenchWindow window = PlatformUI.getWorkbench()
							.getActiveWorkbenchWindow();
					BasicNewResourceWizard.selectAndReveal(project, window);
				}
			});
			subMonitor.worked(10);
		} finally {
			if (monitor != null) {
				monitor.done();
			}
		}
	}

	@Override
	public void setInitializationData(IConfigurationElement config,
			String propertyName, Object data) throws CoreException {
		// Kept only for updatePerspective; it stays null when the wizard is built directly instead
		// of through an extension.
		this.config = config;
	}

}
