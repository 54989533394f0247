/*
 * Shows a list of string app IDs in a modal selection dialog and reports the one the user picks.
 * The constructors copy the given IDs without duplicates and preselect the first one.
 * createDialogArea builds a sorted table viewer over that list and keeps the OK button in step
 * with the selection. okPressed, reached by OK or by a double-click, stores the table's selection
 * as the dialog result, which getSelectedAppId reads once the dialog has closed.
 */
package com.belraria.pdt.ui;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.SelectionStatusDialog;

public class AppIdSelectionDialog extends SelectionStatusDialog {

	private static final int LIST_WIDTH = 60;
	private static final int LIST_HEIGHT = 10;
	private List<String> appIds = new ArrayList<String>();
	private TableViewer listViewer;

	/**
	 * Keeps the first occurrence of each ID in array order, so {"b","a","b"} becomes [b, a]. The
	 * preselected ID is "b" even though the sorted table shows it below "a". An empty array leaves
	 * no initial selection.
	 */
	public AppIdSelectionDialog(Shell parentShell, String title, String message, String[] ids) {
		super(parentShell);
		setTitle(title);
		setMessage(message);
		for (String id : ids) {
			if (!this.appIds.contains(id)) {
				this.appIds.add(id);
			}
		}
		if (this.appIds.size() > 0) {
			setInitialSelections(new Object[] {this.appIds.get(0)});
		}
	}
	
	public AppIdSelectionDialog(Shell parentShell, String title, String[] ids) {
		this(parentShell, title, "Choose an app ID from the list below.", ids);
	}
	
	public AppIdSelectionDialog(Shell parentShell, String[] ids) {
		this(parentShell, "Select Project", "Choose an app ID from the list below.", ids);
	}
	
	/**
	 * Left empty so that it does not replace the result already stored from the table selection in
	 * okPressed.
	 */
	@Override
	protected void computeResult() {
		// Do nothing.
	}
	
	/**
	 * Returns the first selected ID, or null when no result was set, as after Cancel, or when OK
	 * stored an empty selection.
	 */
	public String getSelectedAppId() {
		Object[] result = getResult();
		if (result != null && result.length > 0) {
			return (String)result[0];
		}
		return null;
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite contents = (Composite)super.createDialogArea(parent);
		
		createMessageArea(contents);
	
		// The table shows one row per ID, sized to about 60 characters wide and 10 lines high.
		listViewer = new TableViewer(contents, SWT.BORDER | SWT.TOP);
		GridData data = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_FILL | GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL);
		data.heightHint = convertHeightInCharsToPixels(LIST_HEIGHT);
		data.widthHint = convertWidthInCharsToPixels(LIST_WIDTH);
		listViewer.getControl().setLayoutData(data);
		listViewer.getControl().setFont(parent.getFont());
		listViewer.setLabelProvider(new ILabelProvider() {
			@Override
			public void removeListener(ILabelProviderListener listener) {
				// Do nothing.
			}
			
			@Override
			public boolean isLabelProperty(Object element, String property) {
				return false;
			}
			
			@Override
			public void dispose() {
				// Do nothing.
			}
			
			@Override
			public void addListener(ILabelProviderListener listener) {
				// Do nothing.
			}

			@Override
			public String getText(Object element) {
				// Each element is an ID string, so the label is the element itself and no image is
				// shown.
				return (String)element;
			}
			
			@Override
			public Image getImage(Object element) {
				return null;
			}
		});
		// Sorts rows by their label text, here the ID, so the display order can differ from the
		// order of appIds.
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
				// Serves only the appIds list passed to setInput below; any other input yields
				// null.
				if (inputElement.equals(appIds)) {
					return appIds.toArray(new String[appIds.size()]);
				}
				return null;
			}
		});
		listViewer.setInput(appIds);
		// Must come after setInput so that the preselected ID is already a row in the table; the
		// true argument scrolls it into view.
		listViewer.setSelection(new StructuredSelection(getInitialElementSelections()), true);
		listViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				// Turns OK off whenever the selection becomes empty and back on once a row is
				// chosen.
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
		// Captures the selection before super.okPressed runs, because getSelectedAppId reads only
		// this stored result and not the table.
		setResult(((IStructuredSelection)listViewer.getSelection()).toList());
		super.okPressed();
	}

}
