/*
 * Opens a one-page wizard that creates or reuses a project, generates Hello World application
 * content into it from the "hello_app" template, adds the Palm nature if missing and files the
 * project into the chosen working sets. performFinish reads the project handle, location, working
 * sets and app title, id, version and vendor on the UI thread, then runs createProject in a
 * forked, non-cancelable progress runnable. Failures come back as an InvocationTargetException,
 * whose root cause is shown in an error dialog. Page dialog settings are saved only after a
 * successful run. A queued UI task then reveals the project and opens its appinfo file.
 */
package com.belraria.pdt.ui.wizards;

import com.belraria.pdt.core.CorePlugin;
import com.belraria.pdt.core.config.IProjectConstants;
import com.belraria.pdt.core.generator.ProjectCreator;
import com.belraria.pdt.ui.UIPlugin;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.resources.IFile;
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
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkingSet;
import org.eclipse.ui.IWorkingSetManager;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.wizards.newresource.BasicNewProjectResourceWizard;
import org.eclipse.ui.wizards.newresource.BasicNewResourceWizard;

public class HelloWorldAppWizard extends Wizard implements INewWizard,
		IExecutableExtension {

	private NewProjectWizardPage mainPage;
	private IStructuredSelection selection;
	private IConfigurationElement config;

	public HelloWorldAppWizard() {
		setWindowTitle("New Hello World Application");
		setNeedsProgressMonitor(true);
		setDialogSettings(UIPlugin.getDefault().getDialogSettings());
	}

	@Override
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		this.selection = selection;
	}

	@Override
	public void addPages() {
		// The page's title and description are passed in here, and the selection seeds its
		// working-set group.
		mainPage = new NewProjectWizardPage("New Hello World Application", 
				"Create a \"Hello World\" application project", selection);
		addPage(mainPage);
	}

	@Override
	public boolean performFinish() {
		final IProject project = mainPage.getProjectHandle();
		final IPath location = mainPage.getLocationPath();
		final IWorkingSet[] selectedWorkingSets = mainPage.getSelectedWorkingSets();
		// App metadata is captured on the UI thread together with the other page values, because
		// the worker thread may not read page widgets.
		final String title = mainPage.getAppTitle();
		final String id = mainPage.getAppId();
		final String version = mainPage.getAppVersion();
		final String vendor = mainPage.getAppVendor();

		IRunnableWithProgress operation = new IRunnableWithProgress() {
			public void run(IProgressMonitor monitor)
					throws InvocationTargetException {
				try {
					createProject(project, location, title, id, version, vendor, 
							selectedWorkingSets, monitor);
				} catch (CoreException e) {
					throw new InvocationTargetException(e);
				} finally {
					monitor.done();
				}
			}
		};

		try {
			getContainer().run(true, false, operation);
		} catch (InterruptedException e) {
			return false;
		} catch (InvocationTargetException e) {
			Throwable realException = CorePlugin.errorHandler()
					.getRootCause(e.getTargetException());
			MessageDialog.openError(getShell(), "Error", realException
					.getMessage());
			return false;
		}

		// Reached only on success, so values from a failed or interrupted attempt are not saved.
		mainPage.saveDialogSettings();
		return true;
	}

	private void createProject(IProject project, IPath path, String appTitle, 
			String appId, String appVersion, String appVendor, 
			IWorkingSet[] workingSets, IProgressMonitor monitor) throws CoreException {
		// Budget of 100 ticks: 30 for creation, 40 for content generation, 10 for open or refresh,
		// 5 for the nature, 5 for working sets and 10 for the UI step.
		SubMonitor subMonitor = SubMonitor.convert(monitor,
				"Creating project " + project.getName(), 100);
		try {
			if (!project.exists()) {
				ProjectCreator.createProject(project, path, subMonitor
						.newChild(30));
			}
			subMonitor.setWorkRemaining(70);

			// Content generation runs whether or not the project already existed.
			ProjectCreator.generateAppContents("hello_app", project, appTitle, appId, 
					appVersion, appVendor, subMonitor.newChild(40));
			// Resets the remaining work to 30 so later steps keep their share even if generation
			// reported less than 40.
			subMonitor.setWorkRemaining(30);
			if (!project.isOpen()) {
				// Files are generated before the open or refresh, so the refresh picks them up in
				// the workspace.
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
			if (workingSets.length > 0) {
				IWorkingSetManager manager = PlatformUI.getWorkbench()
						.getWorkingSetManager();
				manager.addToWorkingSets(project, workingSets);
				subMonitor.worked(5);
			}

			subMonitor.setWorkRemaining(10);
			// The file handle is built here; whether the file exists is checked later, on the UI
			// thread.
			final IFile fileToDisplay = project.getFile(IProjectConstants.APPINFO_JSON);
			getShell().getDisplay().asyncExec(new Runnable() {
				public void run() {
					BasicNewProjectResourceWizard.updatePerspective(config);
					IWorkbenchWindow window = PlatformUI.getWorkbench()
							.getActiveWorkbenchWindow();
					BasicNewResourceWizard.selectAndReveal(project, window);
					
					// Open appinfo.json in an editor.
					if ( fileToDisplay.exists() ) {
						// There may be no active page when the window has no page open; the editor
						// is skipped in that case, but the file is still selected.
						IWorkbenchPage page = window.getActivePage();
						if ( page != null ) {
							try {
								// activate=true makes the new editor the active part; a
								// PartInitException is ignored so that selecting the file below
								// still happens.
								IDE.openEditor(page, fileToDisplay, true);
							} catch (PartInitException exception) {
							}
						}

						// Select the file.
						BasicNewResourceWizard.selectAndReveal(fileToDisplay, window);
					} 					
				}
			});
			// Ticks are counted once the UI task is queued, not once it has run.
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
		// Stored for updatePerspective; it stays null when the wizard is launched from
		// HelloWorldAppCommandHandler.
		this.config = config;
	}

}
