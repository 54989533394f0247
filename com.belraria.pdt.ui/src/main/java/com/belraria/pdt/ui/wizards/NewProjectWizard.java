/*
 * Collects a project name, location, working sets and app title, id, version and vendor from one
 * page, then builds the project on a worker thread under the container's progress dialog.
 * performFinish reads every value from the page on the UI thread and hands them to createProject
 * inside a runnable. createProject spreads 100 progress units over creating, generating, opening
 * or refreshing, adding the nature and filing into working sets. It then posts a UI-thread task
 * that switches perspective using the config element kept by setInitializationData and opens the
 * generated app info file. Dialog settings are saved only after the run succeeds.
 */
package com.belraria.pdt.ui.wizards;

import com.belraria.pdt.core.CorePlugin;
import com.belraria.pdt.core.config.IProjectConstants;
import com.belraria.pdt.core.generator.ProjectCreator;
import com.belraria.pdt.ui.UIPlugin;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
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

public class NewProjectWizard extends Wizard implements INewWizard,
		IExecutableExtension {

	/**
	 * Created in addPages, so performFinish depends on the pages having been added first.
	 */
	private NewProjectWizardPage mainPage;
	private IStructuredSelection selection;
	/**
	 * Extension element given by setInitializationData, later passed to updatePerspective.
	 */
	private IConfigurationElement config;
	
	public NewProjectWizard() {
		setWindowTitle("New Mojo Application");
		setNeedsProgressMonitor(true);
		// Shares the UI plugin's settings so the page can load and store its vendor and id prefix
		// defaults.
		setDialogSettings(UIPlugin.getDefault().getDialogSettings());
	}
	
	@Override
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		this.selection = selection;
	}

	@Override
	public void addPages() {
		mainPage = new NewProjectWizardPage("New Basic Application",
				"Create a basic application project", selection);
		addPage(mainPage);
	}

	@Override
	public boolean performFinish() {
		// Values are copied into final locals because the runnable is forked off the UI thread,
		// where SWT widgets cannot be read.
		final IProject project = mainPage.getProjectHandle();
		final IPath location = mainPage.getLocationPath();
		final IWorkingSet[] selectedWorkingSets = mainPage.getSelectedWorkingSets();
		final String title = mainPage.getAppTitle();
		final String id = mainPage.getAppId();
		final String version = mainPage.getAppVersion();
		final String vendor = mainPage.getAppVendor();

		final IRunnableWithProgress runnable = new IRunnableWithProgress() {
			public void run(IProgressMonitor monitor)
					throws InvocationTargetException {
				try {
					createProject(project, location, title, id, version, vendor, selectedWorkingSets, monitor);
				} catch (CoreException e) {
					// Wrapping lets the container rethrow the failure so the catch below can
					// report it.
					throw new InvocationTargetException(e);
				} finally {
					monitor.done();
				}
			}
		};

		try {
			// fork=true runs createProject on a worker thread; cancelable=false offers no cancel
			// button.
			getContainer().run(true, false, runnable);
		} catch (InterruptedException e) {
			return false;
		} catch (InvocationTargetException e) {
			// Only the innermost cause's message is shown, and returning false keeps the wizard
			// open for another try.
			final Throwable root = CorePlugin.errorHandler().getRootCause(
					e.getTargetException());
			MessageDialog.openError(getShell(), "Error", root.getMessage());
			return false;
		}
		// Settings are saved only after a successful run.
		mainPage.saveDialogSettings();
		return true;
	}

	private void createProject(final IProject project,
			final IPath path, String appTitle, String appId,
			String appVersion, String appVendor, IWorkingSet[] workingSets,
			IProgressMonitor progress) throws CoreException {

		// The 100 units are split as 30 create, 40 generate, 10 open or refresh, 5 nature, 5
		// working sets and 10 for the final step. Each setWorkRemaining call keeps this schedule
		// even when an optional step is skipped, e.g. an existing project leaves 70 for the rest.
		final SubMonitor monitor = SubMonitor.convert(progress,
				"Creating project " + project.getName(), 100);
		try {
			// An existing project is reused; only its contents are generated.
			if ( !project.exists()) {
				ProjectCreator.createProject(project, path, monitor.newChild(30));
			}

			monitor.setWorkRemaining(70);

			ProjectCreator.generateAppContents("new_app", project, appTitle,
					appId, appVersion, appVendor, monitor.newChild(40));

			monitor.setWorkRemaining(30);
			// Opening or refreshing makes the files written by the generator visible to the
			// workspace.
			if ( !project.isOpen() ) {
				project.open(monitor.newChild(10));
			} else {
				project.refreshLocal(IProject.DEPTH_INFINITE, monitor.newChild(10));
			}

			monitor.setWorkRemaining(20);

			if ( !CorePlugin.hasPalmNature(project))
				ProjectCreator.addPalmNature(project, monitor.newChild(5));

			monitor.setWorkRemaining(15);
			// With no working sets chosen, this step is skipped.
			if (workingSets.length > 0) {
				final IWorkingSetManager workingSetManager = PlatformUI.getWorkbench().getWorkingSetManager();
				workingSetManager.addToWorkingSets(project, workingSets);
				monitor.worked(5);
			}
			
			monitor.setWorkRemaining(10);
			
			final IFile fileToDisplay = project.getFile(IProjectConstants.APPINFO_JSON);
			// This code runs on the worker thread, so perspective and editor work is posted to the
			// display thread and runs later.
			getShell().getDisplay().asyncExec(new Runnable() {
				public void run() {
					BasicNewProjectResourceWizard.updatePerspective(config);
					final IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
					BasicNewResourceWizard.selectAndReveal(project, window);
					
					// Show the appinfo.json file
					if ( fileToDisplay.exists() ) {
						final IWorkbenchPage p = window.getActivePage();
						if ( p != null ) {
							try {
								// A failure to open the editor is ignored; the file is still
								// selected below.
								IDE.openEditor(p, fileToDisplay, true );
							} catch (PartInitException ie) {
							}
						}
						BasicNewResourceWizard.selectAndReveal(fileToDisplay, window);
					}
				}
			});
			monitor.worked(10);
		} finally {
			// The caller's monitor is closed here, and the runnable in performFinish also calls
			// done in its finally block.
			if (progress != null)
				progress.done();
		}
	}

	@Override
	public void setInitializationData(IConfigurationElement config,
			String propertyName, Object data) throws CoreException {
		this.config = config;
	}
	
}
