/*
 * Opens a one-page wizard that generates a scene in an existing project from the "hello_scene"
 * template. performFinish reads the target project and scene name on the UI thread, then runs
 * createScene in a forked, non-cancelable progress runnable. A CoreException surfaces as an error
 * dialog showing its root cause. createScene refreshes the project after generation, works out
 * which files to open, and queues a UI task that reveals the project and opens and selects each
 * existing file.
 */
package com.belraria.pdt.ui.wizards;

import com.belraria.pdt.core.CorePlugin;
import com.belraria.pdt.core.generator.SceneCreator;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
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

public class HelloWorldSceneWizard extends Wizard implements INewWizard {

	private NewSceneWizardPage mainPage;
	private IStructuredSelection selection;

	public HelloWorldSceneWizard() {
		// Lets the container show the progress bar during performFinish.
		setNeedsProgressMonitor(true);
	}

	@Override
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		this.selection = selection;
	}

	@Override
	public void addPages() {
		mainPage = new NewSceneWizardPage("New Hello World Scene", 
				"Create a \"Hello World\" scene", selection);
		addPage(mainPage);
	}

	@Override
	public boolean performFinish() {
		// Captured on the UI thread before forking, because the runnable cannot read page widgets.
		final IProject project = mainPage.getProject();
		final String name = mainPage.getSceneName();

		IRunnableWithProgress operation = new IRunnableWithProgress() {
			public void run(IProgressMonitor monitor)
					throws InvocationTargetException {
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

		return true;
	}

	private void createScene(IProject project, String sceneName, IProgressMonitor monitor) throws CoreException {
		// Budget of 100 ticks: 85 for generation, 10 for the refresh, and 5 for queuing the editor
		// task.
		SubMonitor subMonitor = SubMonitor.convert(monitor,
				"Creating scene " + sceneName, 100);
		try {
			SceneCreator.generateScene("hello_scene", project, sceneName, 
					subMonitor.newChild(85));
			
			subMonitor.setWorkRemaining(15);
			// The refresh runs before the file checks, so the workspace sees the generated files
			// when the UI task tests exists().
			project.refreshLocal(IResource.DEPTH_INFINITE,
					subMonitor.newChild(10));
			
			subMonitor.setWorkRemaining(5);
			
			List<IFile> filesToOpen = new ArrayList<IFile>();
			// When an assistant path is found, the view is added first and the assistant second,
			// so the assistant opens last and ends up as the active editor.
			IPath scenePath = SceneCreator.getSceneAssistant(project, sceneName);
			if ( scenePath != null ) {
				IPath viewPath = SceneCreator.getSceneView(project, sceneName);
				if ( viewPath != null ) {
					filesToOpen.add(project.getFile(viewPath));
				}
				filesToOpen.add(project.getFile(scenePath));
			} else {
				// With no assistant path, sources.json at the project root is opened instead.
				filesToOpen.add(project.getFile("sources.json"));
			}
			
			// Open the generated scene files.
			if ( filesToOpen.size() > 0 ) {
				// Copied to an effectively final array so the anonymous Runnable can capture it.
				final IFile[] filesToDisplay = filesToOpen.toArray(new IFile[filesToOpen.size()]);
				getShell().getDisplay().asyncExec(new Runnable() {
					public void run() {
						IWorkbenchWindow window = PlatformUI.getWorkbench()
								.getActiveWorkbenchWindow();
						BasicNewResourceWizard.selectAndReveal(project, window);
						
						for (IFile file: filesToDisplay) {
							// A file that failed to generate or is missing is skipped; an editor
							// failure is ignored and the file is still selected.
							if ( file != null && file.exists() ) {
								IWorkbenchPage page = window.getActivePage();
								if ( page != null ) {
									try {
										IDE.openEditor(page, file, true);
									} catch (PartInitException exception) {
									}
								}

								// Select the file.
								BasicNewResourceWizard.selectAndReveal(file, window);
							} 
						}
					}
				});
				// Counted once the task is queued, not when the editors open.
				subMonitor.worked(5);
			}
		} finally {
			if (monitor != null) {
				monitor.done();
			}
		}
	}
}
