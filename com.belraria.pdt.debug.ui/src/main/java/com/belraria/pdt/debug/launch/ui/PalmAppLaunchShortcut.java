/*
 * Launches the project behind a workbench selection or the active editor. It reuses the project's
 * launch configuration when one exists and creates one otherwise. Both public launch methods first
 * reduce their input to an IProject, then pass it through launchProject to the private launch
 * method. That method runs the launch as a user job with a progress dialog. When no project can be
 * found, nothing happens, and CoreExceptions raised while finding or creating the configuration
 * are logged.
 */
package com.belraria.pdt.debug.launch.ui;

import com.belraria.pdt.debug.core.launch.LaunchUtil;
import com.belraria.pdt.ui.UIPlugin;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.ui.ILaunchShortcut;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PlatformUI;

public class PalmAppLaunchShortcut implements ILaunchShortcut {
    public PalmAppLaunchShortcut() {
    }

    public void launch(ISelection selection, String mode) {
        IProject selectedProject = null;
        // Only the first element of a structured selection counts. A resource gives its project
        // directly, an adaptable is asked for an IResource adapter, and any other element leaves
        // the project null.
        if (selection instanceof StructuredSelection) {
            Object obj = ((StructuredSelection) selection)
                    .getFirstElement();
            if (obj instanceof IResource) {
                selectedProject = ((IResource) obj).getProject();
            } else if (obj instanceof IAdaptable) {
                IAdaptable adaptable = (IAdaptable) obj;
                IResource resource = adaptable
                        .getAdapter(IResource.class);
                if (resource != null) {
                    selectedProject = resource.getProject();
                }
            }
        }
        if (selectedProject != null) {
            try {
                launchProject(selectedProject, mode, new NullProgressMonitor());
            } catch (CoreException e) {
                UIPlugin.errorHandler().log(e);
            }
        }
    }

    /**
     * The editor input is adapted to IResource. An input with no resource, such as an external
     * file, launches nothing.
     */
    public void launch(IEditorPart editor, String mode) {
        IProject selectedProject = null;
        IEditorInput input = editor.getEditorInput();
        if (input != null) {
            IResource resource = input
                    .getAdapter(IResource.class);
            if (resource != null) {
                selectedProject = resource.getProject();
            }
        }
        if (selectedProject != null) {
            try {
                launchProject(selectedProject, mode, new NullProgressMonitor());
            } catch (CoreException e) {
                UIPlugin.errorHandler().log(e);
            }
        }
    }

    /**
     * LaunchUtil.getLaunchConfiguration returns null when the project has no configuration, and in
     * that case a new one is created and launched in the same way.
     */
    private void launchProject(IProject project, String mode,
            IProgressMonitor monitor) throws CoreException {
        ILaunchConfiguration config;
        config = LaunchUtil.getLaunchConfiguration(project);
        if (config != null) {
            launch(config, mode);
            return;
        }

        // no config exists - create a new config
        config = LaunchUtil.createLaunchConfiguration(project);
        launch(config, mode);
    }

    /**
     * The launch runs in a Job off the UI thread. A CoreException's status is returned, so the job
     * framework reports the failure instead of it being thrown. setUser marks the job as
     * user-initiated, and showInDialog displays its progress over the active shell.
     */
    private void launch(final ILaunchConfiguration config, final String mode) {
        Job launchJob = new Job("Launch " + config.getName()) {
            protected IStatus run(IProgressMonitor monitor) {
                try {
                    config.launch(mode, monitor);
                } catch (CoreException e) {
                    return e.getStatus();
                }
                return Status.OK_STATUS;
            }
        };
        launchJob.setUser(true);
        launchJob.schedule();

        PlatformUI.getWorkbench().getProgressService().showInDialog(
                Display.getDefault().getActiveShell(), launchJob);
    }

}
