/*
 * Shows a placeholder editor for a remote source file that has not been found locally, with one
 * button that edits the source lookup path and another that downloads the file from the debug
 * target. The message text comes from the input's tool tip. Both buttons end by closing this
 * editor. After a lookup path change the debug UI is asked to show the source again. After a
 * successful download the editor is replaced with one opened on a RemoteSourceEditorInput. A
 * launch listener, registered at construction and removed in dispose, closes the editor once the
 * file's debug session has no launch or its launch has terminated.
 */
package com.belraria.pdt.debug.ui.editor;

import com.belraria.pdt.debug.core.Activator;
import com.belraria.pdt.debug.core.DebugSourceCache;
import com.belraria.pdt.debug.core.DebugUtil;
import com.belraria.pdt.debug.core.RemoteSourceFile;
import com.belraria.pdt.debug.ui.DebugModelPresentation;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchesListener2;
import org.eclipse.debug.core.model.IDebugElement;
import org.eclipse.debug.core.model.ISourceLocator;
import org.eclipse.debug.core.sourcelookup.AbstractSourceLookupDirector;
import org.eclipse.debug.internal.ui.DebugUIPlugin;
import org.eclipse.debug.internal.ui.sourcelookup.SourceLookupManager;
import org.eclipse.debug.internal.ui.sourcelookup.SourceLookupUIMessages;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.debug.ui.sourcelookup.SourceLookupDialog;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.JFaceColors;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IReusableEditor;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.EditorPart;

public class RemoteSourceFetchEditor extends EditorPart implements IReusableEditor {
	// text viewer control
	private Text fText;

	// editor is a launch listener
	private ILaunchesListener2 fLaunchesListener;
	
	/**
	 * Constructor for RemoteSourceFetchEditor
	 */
	public RemoteSourceFetchEditor() {
		super();
		initialize();
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.ISaveablePart#doSave(org.eclipse.core.runtime.IProgressMonitor)
	 */
	public void doSave(IProgressMonitor monitor) {
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.ISaveablePart#doSaveAs()
	 */
	public void doSaveAs() {
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IEditorPart#init(org.eclipse.ui.IEditorSite, org.eclipse.ui.IEditorInput)
	 */
	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		setSite(site);
		setInput(input);
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.ISaveablePart#isDirty()
	 */
	public boolean isDirty() {
		return false;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.ISaveablePart#isSaveAsAllowed()
	 */
	public boolean isSaveAsAllowed() {
		return false;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IWorkbenchPart#createPartControl(org.eclipse.swt.widgets.Composite)
	 */
	public void createPartControl(Composite parent) {
		GridLayout layout= new GridLayout();
		GridData gd= new GridData();
		layout.numColumns= 1;
		layout.verticalSpacing= 10;
		parent.setLayout(layout);
		parent.setLayoutData(gd);
		parent.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_WHITE));

		// Read-only wrapping label that shows the tool tip text of the input in the error text
		// colour.
		fText= new Text(parent, SWT.READ_ONLY | SWT.WRAP);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.grabExcessHorizontalSpace= true;
		fText.setLayoutData(data);
		fText.setForeground(JFaceColors.getErrorText(fText.getDisplay()));
		fText.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_WHITE));

		// init calls setInput before this control exists, so the text stays empty until setInput
		// runs again here.
		if (getEditorInput() != null) {
			setInput(getEditorInput());
		}
		
		createButtons(parent);
		Dialog.applyDialogFont(parent);
		
	}
	
	/**
	 * Creates the buttons for adding source locations and downloading from the target
	 */
	protected void createButtons(Composite parent) {
		Button addButton = new Button(parent, SWT.PUSH);
		GridData gdata = new GridData();
		gdata.grabExcessHorizontalSpace = false;
		gdata.grabExcessVerticalSpace = false;
		addButton.setLayoutData(gdata);
		addButton.setText(SourceLookupUIMessages.addSourceLocation_addButton2);
		addButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				editSourceLookupPath();
			}
		});
		
		Button downloadButton = new Button(parent, SWT.PUSH);
		GridData gdata2 = new GridData();
		gdata2.grabExcessHorizontalSpace = false;
		gdata2.grabExcessVerticalSpace = false;
		downloadButton.setLayoutData(gdata2);
		downloadButton.setText("Download from target");
		downloadButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				doDownload();
			}
		});
	}
	
	/**
	 * Opens the source lookup path dialog
	 */
	protected void editSourceLookupPath() {
		ISourceLocator locator = null;
		ILaunch launch = null;
		IAdaptable debugContext = DebugUITools.getDebugContext();
		if (debugContext == null) {
			// With no active debug context there is no launch whose source locator could be
			// edited, so an information dialog is shown instead.
			new MessageDialog(getSite().getShell(), SourceLookupUIMessages.CommonSourceNotFoundEditor_0, null, 
					SourceLookupUIMessages.CommonSourceNotFoundEditor_1, MessageDialog.INFORMATION, new String[] { IDialogConstants.OK_LABEL }, 0).open(); 
			return;
		}
		// A launch adapter takes precedence; otherwise the launch of an adapted debug element is
		// used, and any other context makes the method return without doing anything.
		if (debugContext.getAdapter(ILaunch.class) != null) {
			launch = debugContext.getAdapter(ILaunch.class);
			locator = launch.getSourceLocator();
		}
		else if (debugContext.getAdapter(IDebugElement.class) != null) {
			IDebugElement element = debugContext.getAdapter(IDebugElement.class);
			launch = element.getLaunch();
			locator = launch.getSourceLocator();
		}
		else {
			return;
		}
		// Only a source lookup director can be edited by SourceLookupDialog; any other locator, or
		// none, means no dialog opens.
		if (locator != null && locator instanceof AbstractSourceLookupDirector) {
			SourceLookupDialog d = new SourceLookupDialog(DebugUIPlugin.getShell(), (AbstractSourceLookupDirector) locator);
			int ret_code = d.open();
			if (ret_code == Window.OK) {
				IWorkbenchPage page = getEditorSite().getPage();
				// After the path is changed, the remote file is looked up and displayed again, and
				// this placeholder is then closed.
				SourceLookupManager.getDefault().displaySource(getArtifact(), page, true);
				closeEditor();
			}
		}
	}
	
	protected Object getArtifact() {
		IEditorInput input = getEditorInput();
		// Null for any input other than RemoteSourceFetchEditorInput.
		if (input instanceof RemoteSourceFetchEditorInput) {
			return ((RemoteSourceFetchEditorInput)input).getRemoteSourceFile();
		} else
			return null;
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.ui.IWorkbenchPart#setFocus()
	 */
	public void setFocus() {
		if (fText != null) {
			fText.setFocus();
		}
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.part.EditorPart#setInput(org.eclipse.ui.IEditorInput)
	 */
	public void setInput(IEditorInput input) {
		super.setInput(input);
		// The tab title is the input's name, and the text is refreshed only once the control has
		// been created.
		setPartName(input.getName());
		if (fText != null) {
			fText.setText(getText());
		}
		// notify listeners
		firePropertyChange(IEditorPart.PROP_INPUT);
	}
	
	/**
	 * Returns the text to display in the editor, which is the
	 * tool tip text of the current editor input.
	 * 
	 * @return the text to display in the editor
	 */	
	protected String getText() {
		// For a RemoteSourceFetchEditorInput this is the "Source not found" message for the file,
		// followed by a newline.
		return getEditorInput().getToolTipText() + '\n';
	}
	
	/**
	 * Close the editor in the UI thread.
	 */
	protected void closeEditor() {
		// syncExec runs the close on the UI thread, since the launch listener may call this from
		// elsewhere, and the caller waits until it completes.
		DebugUIPlugin.getStandardDisplay().syncExec(new Runnable() {
			public void run() {
				IWorkbenchWindow window= DebugUIPlugin.getActiveWorkbenchWindow();
				if (window != null) {
					IWorkbenchPage page= window.getActivePage();
					if (page != null) {
						// Closed without a save prompt, since the editor is never dirty.
						page.closeEditor(RemoteSourceFetchEditor.this, false);		
					}
				}
			}
			});
	}
	
	public void dispose() {
		if (fLaunchesListener != null) {
			DebugPlugin.getDefault().getLaunchManager().removeLaunchListener(fLaunchesListener);
		}
		super.dispose();
	}
	
	protected void initialize() {
		// add a listener for launches
		fLaunchesListener = new ILaunchesListener2() {
			/*
			 * @see org.eclipse.debug.core.ILaunchesListener#launchesAdded(org.eclipse.debug.core.ILaunch[])
			 */
			public void launchesAdded(ILaunch[] launches) {
			}
			/*
			 * @see org.eclipse.debug.core.ILaunchesListener#launchesChanged(org.eclipse.debug.core.ILaunch[])
			 */
			public void launchesChanged(ILaunch[] launches) {
			}
			/*
			 * @see org.eclipse.debug.core.ILaunchesListener#launchesRemoved(org.eclipse.debug.core.ILaunch[])
			 */
			public void launchesRemoved(ILaunch[] launches) {
				// A removed launch is handled like a terminated one, so removing the launch also
				// closes the editor.
				launchesTerminated(launches);
			}
			public void launchesTerminated(ILaunch[] launches) {
				IEditorInput input = getEditorInput();
				if (input instanceof RemoteSourceFetchEditorInput) {
					RemoteSourceFetchEditorInput sinput = (RemoteSourceFetchEditorInput)input;
					RemoteSourceFile rsrc = sinput.getRemoteSourceFile();
					String sessionId = rsrc.getSessionId();
					ILaunch launch = DebugUtil.getLaunch(sessionId);
					// The launch is found again from the session id, so the editor closes whether
					// that launch has been removed or has only terminated.
					if (launch == null || launch.isTerminated()) {
						closeEditor();
					}
				}
			}
		};
		
		DebugPlugin.getDefault().getLaunchManager().addLaunchListener(fLaunchesListener);
	}
	
	private void doDownload() {
		IEditorInput input = getEditorInput();
		if (input instanceof RemoteSourceFetchEditorInput) {
			RemoteSourceFetchEditorInput sinput = (RemoteSourceFetchEditorInput)input;
			final RemoteSourceFile unavailableSrc = sinput.getRemoteSourceFile();
			String sessionId = unavailableSrc.getSessionId();
			DebugSourceCache cache = Activator.getDefault().getDebugCache(sessionId);
			// The cache may already hold the file, for example from an earlier download, in which
			// case nothing is fetched.
			IFile ifile = cache.getWorkspaceFile(unavailableSrc);
			if (!ifile.exists()) {
				try {
					ifile = cache.downloadFile(unavailableSrc);
				} catch (CoreException e) {
					// If the download throws, ifile still refers to the missing file, so the
					// existence check below fails and the editor stays open.
					Activator.errorHandler().log(e);
				}
			}
			if (ifile.exists()) {
				// replace this editor with one showing the downloaded file
				DebugUIPlugin.getStandardDisplay().syncExec(new Runnable() {
					public void run() {
						IWorkbenchWindow window= DebugUIPlugin.getActiveWorkbenchWindow();
						if (window != null) {
							IWorkbenchPage page= window.getActivePage();
							if (page != null) {
								// This placeholder is closed first and then a regular editor is
								// opened on the same remote file, now backed by the downloaded
								// workspace file.
								page.closeEditor(RemoteSourceFetchEditor.this, false);
								try {
									page.openEditor(new RemoteSourceEditorInput(unavailableSrc), DebugModelPresentation.REMOTE_SOURCE_EDITOR_ID);
								} catch (PartInitException e) {
								}
							}
						}
					}
				});
			}
		}
	}


}
