/*
 * Generates a scene from the "new_scene" template in the chosen project on a worker thread, then
 * refreshes the project. It then opens the scene's view and assistant files on the UI thread, or
 * sources.json when no assistant path is found. Failures follow the same path as project creation:
 * the CoreException is wrapped, its root cause is shown, and the wizard stays open. Progress uses
 * 100 units: 85 to generate, 10 to refresh and 5 to open files.
 */
package com.belraria.pdt.ui.wizards;

import com.belraria.pdt.core.CorePlugin;
import com.belraria.pdt.core.generator.SceneCreator;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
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
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.wizards.newresource.BasicNewResourceWizard;

public class NewSceneWizard extends Wizard implements INewWizard {

	private NewSceneWizardPage mainPage;
	private IStructuredSelection selection;

	public NewSceneWizard() {
		setNeedsProgressMonitor(true);
	}

	@Override
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		this.selection = selection;
	}

	@Override
	public void addPages() {
		mainPage = new NewSceneWizardPage("New Mojo Scene", "Create a new Mojo scene", selection);
		addPage(mainPage);
	}

	@Override
	public boolean performFinish() {
		// Both values are read on the UI thread before the runnable is forked.
		final IProject project = mainPage.getProject();
		final String name = mainPage.getSceneName();

		final IRunnableWithProgress runnable = new IRunnableWithProgress() {
			public void run(IProgressMonitor monitor) throws InvocationTargetException {
				try {
					createScene(project, name, monitor);
				} catch (CoreException e) {
					throw new InvocationTargetException(e);
				} finally {
					monitor.done();
				}
			}
		};

		try {
			// fork=true keeps generation off the UI thread; cancelable=false offers no cancel
			// button.
			getContainer().run(true, false, runnable);
		} catch (InterruptedException e) {
			return false;
		} catch (InvocationTargetException e) {
			final Throwable root = CorePlugin.errorHandler().getRootCause(
					e.getTargetException());
			MessageDialog.openError(getShell(), "Error", root.getMessage());
			return false;
		}
		return true;
	}

	private void createScene(final IProject project,
			String sceneName, IProgressMonitor progress) throws CoreException
	{
		final SubMonitor monitor = SubMonitor.convert(progress,
				"Creating scene " + sceneName, 100);
		try {
			SceneCreator.generateScene("new_scene", project, sceneName, monitor.newChild(85));
			monitor.setWorkRemaining(15);
			// The refresh makes the generated files visible, so the exists checks in the UI task
			// can find them.
			project.refreshLocal(IProject.DEPTH_INFINITE, monitor.newChild(10));
			monitor.setWorkRemaining(5);

			List<IFile> filesToOpen = new ArrayList<IFile>();
			IPath sceneAssistant = SceneCreator.getSceneAssistant(project, sceneName);
			// The view is added before the assistant, so the assistant opens last and ends up as
			// the active editor.
			if ( sceneAssistant != null )
			{
				IPath sceneView = SceneCreator.getSceneView(project, sceneName);
				if ( sceneView != null )
					filesToOpen.add(project.getFile(sceneView));
				filesToOpen.add(project.getFile(sceneAssistant));
			}
			else
				filesToOpen.add(project.getFile("sources.json"));
			
			if ( filesToOpen.size() > 0 )
			{
				final IFile[] filesToDisplay = filesToOpen.toArray(new IFile[filesToOpen.size()]);
				// Editor work has to run on the display thread, so it is posted from this worker
				// thread.
				getShell().getDisplay().asyncExec(new Runnable() {
					public void run() {
						final IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
						BasicNewResourceWizard.selectAndReveal(project, window);
						
						for ( IFile fileToOpen : filesToDisplay ) {
							// Show the files
							if ( fileToOpen != null && fileToOpen.exists() ) {
								final IWorkbenchPage p = window.getActivePage();
								if ( p != null ) {
									try {
										IDE.openEditor(p, fileToOpen, true );
									} catch (PartInitException ie) {
									}
								}
								BasicNewResourceWizard.selectAndReveal(fileToOpen, window);
							}
						}
					}
				});
				monitor.worked(5);
			}
		} finally {
			// Closes the caller's monitor, and the runnable's finally block also calls done.
			if (progress != null)
				progress.done();
		}
	}

}
