/*
 * Base class for launch configuration tabs: it keeps the configuration last passed to
 * initializeFrom and supplies helpers to subclasses. The selection helpers form a chain, where
 * getActivePage feeds getSelection, which feeds getSelectedResources, which feeds both project
 * lists, and each step yields null or an empty array when the step before finds nothing. The SWT
 * builders create widgets laid out by GridLayout and sized by a column span in the parent's grid.
 */
package com.belraria.pdt.debug.launch.ui;

import com.belraria.pdt.core.CorePlugin;
import com.belraria.pdt.debug.ui.Activator;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTab;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;

public abstract class AbstractLaunchTab extends AbstractLaunchConfigurationTab {

	/**
	 * Set only by initializeFrom, so it stays null until the dialog first initializes this tab.
	 */
	private ILaunchConfiguration fLaunchConfig;

	protected ILaunchConfiguration getCurrentLaunchConfiguration() {
		return fLaunchConfig;
	}

	private void setCurrentLaunchConfiguration(ILaunchConfiguration launchConfig) {
		fLaunchConfig = launchConfig;
	}

	/**
	 * A subclass that overrides this must call super, or getCurrentLaunchConfiguration keeps
	 * returning the previous configuration.
	 */
	public void initializeFrom(ILaunchConfiguration launchConfig) {
		setCurrentLaunchConfiguration(launchConfig);
	}

	/**
	 * Returns null when there is no active workbench window.
	 */
	protected IWorkbenchPage getActivePage() {
		IWorkbenchWindow window = Activator.getDefault().getWorkbench().getActiveWorkbenchWindow();
		if (window != null) {
			return window.getActivePage();
		}
		return null;
	}

	/**
	 * Returns null, not an empty selection, when there is no active page or the page's selection
	 * is not structured, such as a text selection.
	 */
	protected IStructuredSelection getSelection() {
		IWorkbenchPage page = getActivePage();
		if (page != null) {
			ISelection selection = page.getSelection();
			if (selection instanceof IStructuredSelection) {
				return (IStructuredSelection) selection;
			}
		}
		return null;
	}

	/**
	 * Elements that neither are nor adapt to IResource are skipped, and duplicates are dropped
	 * while first-seen order is kept, so a selection of [fileA, adaptable to fileA, String] yields
	 * [fileA].
	 */
	protected IResource[] getSelectedResources() {
		IResource resource = null;
		List<IResource> list = new ArrayList();
		IStructuredSelection structuredSelection = getSelection();
		if (structuredSelection != null) {
			for (Object selection : structuredSelection) {
				// Reset for each element so a resource found for an earlier element is not added
				// again when this one adapts to nothing.
				resource = null;
				if (selection instanceof IResource) {
					resource = (IResource) selection;
				} else if (selection instanceof IAdaptable) {
					IAdaptable adaptable = (IAdaptable) selection;
					resource = adaptable.getAdapter(IResource.class);
				}
				if ((resource != null) && (!(list.contains(resource)))) {
					list.add(resource);
				}
			}
		}
		return list.toArray(new IResource[list.size()]);
	}

	/**
	 * Collapses the selected resources to their owning projects, so two files in one project give
	 * a single entry.
	 */
	protected IProject[] getSelectedProjects() {
		List<IProject> list = new ArrayList();
		IResource[] iResources = getSelectedResources();
		for (IResource iResource : iResources) {
			IProject project = iResource.getProject();
			if (!(list.contains(project))) {
				list.add(project);
			}
		}

		return list.toArray(new IProject[list.size()]);
	}

	/**
	 * Same as getSelectedProjects, but keeps only projects for which CorePlugin.hasPalmNature
	 * returns true.
	 */
	protected IProject[] getSelectedPalmProjects() {
		List<IProject> list = new ArrayList();
		IResource[] iResources = getSelectedResources();
		for (IResource iResource : iResources) {
			IProject project = iResource.getProject();
			if (CorePlugin.hasPalmNature(project)) {
				if (!(list.contains(project))) {
					list.add(project);
				}
			}
		}

		return list.toArray(new IProject[list.size()]);
	}

	/**
	 * fillStyle is a GridData style such as GridData.FILL_HORIZONTAL, and colSpan counts columns
	 * in the parent's grid, so the parent must use GridLayout.
	 */
	protected Group createGroup(Composite parent, String name, int numColumns, int colSpan, int fillStyle) {
		Group g = new Group(parent, SWT.NONE);
		GridLayout layout = new GridLayout(numColumns, false);
		g.setLayout(layout);
		g.setText(name);
		g.setFont(parent.getFont());
		GridData gd = new GridData(fillStyle);
		gd.horizontalSpan = colSpan;
		g.setLayoutData(gd);
		return g;
	}

	/**
	 * Same as the five-argument overload, but sets the margins explicitly; passing 0 and 0 puts
	 * the content flush with the parent.
	 */
	protected Composite createComposite(Composite parent, Font font, int columns, int colSpan, int fillStyle, int marginWidth,
			int marginHeight) {
		Composite effComp = new Composite(parent, SWT.NONE);
		GridLayout effLayout = new GridLayout(columns, false);
		effLayout.marginWidth = marginWidth;
		effLayout.marginHeight = marginHeight;
		effComp.setLayout(effLayout);
		effComp.setFont(font);
		GridData gd = new GridData(fillStyle);
		gd.horizontalSpan = colSpan;
		effComp.setLayoutData(gd);
		return effComp;
	}

	protected Composite createComposite(Composite parent, Font font, int columns, int colSpan, int fillStyle) {
		Composite effComp = new Composite(parent, SWT.NONE);
		GridLayout effLayout = new GridLayout(columns, false);
		effComp.setLayout(effLayout);
		effComp.setFont(font);
		GridData gd = new GridData(fillStyle);
		gd.horizontalSpan = colSpan;
		effComp.setLayoutData(gd);
		return effComp;
	}

	/**
	 * The field stretches across the available width and spans h_span columns of the parent's
	 * grid.
	 */
	protected Text createSingleText(Composite parent, int h_span) {
		Text text = new Text(parent, SWT.SINGLE | SWT.BORDER);
		text.setFont(parent.getFont());
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = h_span;
		text.setLayoutData(gd);
		return text;
	}

}
