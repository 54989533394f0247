/*
 * Lets the user pick one workspace project from a given set in a modal dialog and returns it. The
 * constructors drop repeated projects and mark the first as the initial choice. The table is
 * filled from that list, sorted by label, and shows workbench names and icons. Confirming by OK or
 * by a double-click copies the table selection into the dialog result, which getSelectedProject
 * reads after the dialog closes.
 */
package com.belraria.pdt.ui;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.SelectionStatusDialog;
import org.eclipse.ui.model.WorkbenchLabelProvider;

public class ProjectSelectionDialog extends SelectionStatusDialog {

	private static final int LIST_WIDTH = 60;
	private static final int LIST_HEIGHT = 10;
	private List<IProject> projects = new ArrayList<IProject>();
	private TableViewer listViewer;

	/**
	 * Duplicates are detected with contains, so only the first copy of a project is kept and array
	 * order decides the initial choice. With no projects there is no initial selection.
	 */
	public ProjectSelectionDialog(Shell parentShell, String title, String message, IProject[] projects) {
		super(parentShell);
		setTitle(title);
		setMessage(message);
		for (IProject project : projects) {
			if (!this.projects.contains(project)) {
				this.projects.add(project);
			}
		}
		if (this.projects.size() > 0) {
			setInitialSelections(new Object[] {this.projects.get(0)});
		}
	}
	
	public ProjectSelectionDialog(Shell parentShell, String title, IProject[] projects) {
		this(parentShell, title, "Choose a project from the list below.", projects);
	}
	
	public ProjectSelectionDialog(Shell parentShell, IProject[] projects) {
		this(parentShell, "Select Project", "Choose a project from the list below.", projects);
	}
	
	/**
	 * Intentionally empty, so the result that okPressed sets from the table is left as it is.
	 */
	@Override
	protected void computeResult() {
		// Do nothing.
	}
	
	/**
	 * Gives the first stored project, or null if the dialog never stored a result or stored an
	 * empty one.
	 */
	public IProject getSelectedProject() {
		Object[] result = getResult();
		if (result != null && result.length > 0) {
			return (IProject)result[0];
		}
		return null;
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite contents = (Composite)super.createDialogArea(parent);
		
		createMessageArea(contents);
	
		listViewer = new TableViewer(contents, SWT.BORDER | SWT.TOP);
		GridData data = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_FILL | GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL);
		data.heightHint = convertHeightInCharsToPixels(LIST_HEIGHT);
		data.widthHint = convertWidthInCharsToPixels(LIST_WIDTH);
		listViewer.getControl().setLayoutData(data);
		listViewer.getControl().setFont(parent.getFont());
		// The decorating workbench label provider supplies each project's name and icon, including
		// decorations.
		listViewer.setLabelProvider(WorkbenchLabelProvider.getDecoratingWorkbenchLabelProvider());
		// Rows are ordered by label, independent of the order in projects.
		listViewer.setComparator(new ViewerComparator());
		listViewer.setContentProvider(new IStructuredContentProvider() {
			@Override
			public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
				// Do nothing.
			}
			
			@Override
			public void dispose() {
				// Do nothing.
			}
			
			@Override
			public Object[] getElements(Object inputElement) {
				// Only the projects list given to setInput is recognised; other inputs give null.
				if (inputElement.equals(projects)) {
					return projects.toArray(new IProject[projects.size()]);
				}
				return null;
			}
		});
		listViewer.setInput(projects);
		// Done after setInput so that the initial project is present in the table when it is
		// selected and revealed.
		listViewer.setSelection(new StructuredSelection(getInitialElementSelections()), true);
		listViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				// An empty selection disables OK, so the dialog cannot be confirmed without a
				// project.
				getOkButton().setEnabled(!event.getSelection().isEmpty());
			}
		});
		listViewer.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {
				okPressed();
			}
		});
		
		return contents;
	}
	
	@Override
	protected void okPressed() {
		// The result has to be set here, before the superclass closes the dialog, because
		// getSelectedProject depends on it.
		setResult(((IStructuredSelection)listViewer.getSelection()).toList());
		super.okPressed();
	}

}
