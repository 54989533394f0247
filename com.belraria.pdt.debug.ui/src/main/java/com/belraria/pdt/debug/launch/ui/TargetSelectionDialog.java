/*
 * Shows a single-selection list of devices, labelled by name, and returns the one the user chose.
 * The constructor preselects the first device. createDialogArea builds the list viewer over the
 * given array. okPressed, reached through the OK button or a double-click, copies the viewer's
 * selection into the dialog result that getSelectedTarget reads.
 */
package com.belraria.pdt.debug.launch.ui;

import com.belraria.webos.device.Device;

import java.io.IOException;

import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.ListViewer;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.SelectionDialog;

public class TargetSelectionDialog extends SelectionDialog {

	private static final int LIST_WIDTH = 60;
	private static final int LIST_HEIGHT = 10;
	
	private Device[] targets;
	private ListViewer listViewer;

	/**
	 * targets must be non-null and non-empty: index 0 is read unconditionally, so an empty array
	 * throws ArrayIndexOutOfBoundsException.
	 */
	public TargetSelectionDialog(Shell parentShell, Device[] targets) {
		super(parentShell);
		this.targets = targets;
		
		setTitle("Select Target");
		setMessage("Choose a target from the list below.");
		
		Device device = this.targets[0];
		setInitialSelections(new Object[] { device });
	}
	
	/**
	 * Returns null when no result was set, such as after cancelling, or when the result list is
	 * empty.
	 */
	public Device getSelectedTarget() {
		Object[] results = getResult();
		if (results != null && results.length > 0) {
			return (Device) results[0];
		}
		return null;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		createMessageArea(composite);
		
		listViewer = new ListViewer(composite, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		GridData data = new GridData(GridData.FILL_BOTH);
		// The list is sized in character units at the dialog font: 10 lines high and 60 characters
		// wide.
		data.heightHint = convertHeightInCharsToPixels(LIST_HEIGHT);
		data.widthHint = convertWidthInCharsToPixels(LIST_WIDTH);
		listViewer.getList().setLayoutData(data);
		listViewer.getList().setFont(parent.getFont());
		// getName can throw IOException; such a device is shown with an empty label instead of
		// breaking the viewer.
		listViewer.setLabelProvider(new LabelProvider() {
        	public String getText(Object element) {
        		String label = null;
        		try {
					label = ((Device) element).getName();
				} catch (IOException e) {
				}
        		return label != null ? label : "";
        	}
		});
        TargetContentProvider provider = new TargetContentProvider(targets);
		listViewer.setContentProvider(provider);
		// Any non-null input works here. The content provider ignores it and returns the targets
		// array, but the viewer fetches no elements until an input is set.
		listViewer.setInput(new Object());
    	listViewer.setSelection(new StructuredSelection(getInitialElementSelections()), true);
		
		listViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				// The OK button is disabled whenever the selection becomes empty.
				getOkButton().setEnabled(!event.getSelection().isEmpty());
			}
		});
		listViewer.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {
				okPressed();
			}
		});
		
		return composite;
	}

	@Override
	protected void okPressed() {
		// The result must be taken before super.okPressed closes the dialog and disposes the list.
		setResult(((IStructuredSelection) listViewer.getSelection()).toList());
		super.okPressed();
	}
	
	/**
	 * Returns the same array for every input; dispose and inputChanged have nothing to release or
	 * track.
	 */
	private static class TargetContentProvider implements
			IStructuredContentProvider {

		private Device[] targets;
		
		public TargetContentProvider(Device[] targets) {
			this.targets = targets;
		}
        
	    public Object[] getElements(Object inputElement) {
	    	return targets;
	    }

	    public void dispose() {
	    }

	    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	    }
	}
}
