/*
 * Builds a wizard page with a project field, a browse button and a scene-name field, and decides
 * whether the page may finish. An initial project is taken from the workbench selection in the
 * constructor, before any widgets exist, and getProject and getSceneName fall back to the initial
 * values until createControl has built the text fields. Edits in either field, a project picked in
 * the browse dialog and the page becoming visible all run validateFields. That method sets the
 * page message or error and marks the page complete only when every check passes, leaving scene
 * checks to SceneCreator.
 */
package com.belraria.pdt.ui.wizards;

import com.belraria.pdt.core.CorePlugin;
import com.belraria.pdt.core.generator.SceneCreator;
import com.belraria.pdt.ui.ProjectSelectionDialog;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Wizard page of the New Scene wizard, which collects the project and scene name
 */
public class NewSceneWizardPage extends WizardPage {
	
	/**
	 * Project resolved from the constructor's selection, used to prefill the project field; null
	 * when the first selected element does not lead to an existing project with the Palm nature.
	 */
	private IProject initialProject;
	/**
	 * Set to an empty string by the constructor, so the scene field starts blank and getSceneName
	 * returns "" rather than null before the controls exist.
	 */
	private String initialSceneName;
	
	private Text projectText;
	private Text sceneNameText;
	
	public NewSceneWizardPage(String title, String description, IStructuredSelection selection) {
		super("NewSceneWizardPage");
		setTitle(title);
		setDescription(description);
		this.initialProject = getProjectFromSelection(selection);
		this.initialSceneName = "";
	}

	public void createControl(Composite parent) {
		initializeDialogUnits(parent);
		
		Composite container = new Composite(parent, SWT.NULL);
		container.setFont(parent.getFont());
		GridLayout layout = new GridLayout();
		container.setLayout(layout);
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// Both sections stack in the container's single-column grid, project row above the scene
		// group.
		createProjectControls(container);
		createSceneInfo(container);
		
		setControl(container);
		Dialog.applyDialogFont(container);
	}
	
	private void createProjectControls(final Composite parent) {
		Composite container = new Composite(parent, SWT.NULL);
		container.setFont(parent.getFont());
		// Three columns hold the label, the stretching text field and the browse button.
		container.setLayout(new GridLayout(3, false));
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		
		Label label = new Label(container, SWT.NONE);
		label.setText("Project:");
		label.setAlignment(SWT.LEFT);
		
		projectText = new Text(container, SWT.SINGLE | SWT.BORDER);
		projectText.setText("");
		projectText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		// The prefill happens before the modify listener is attached, so it does not trigger
		// validateFields while the page is still being built.
		if (initialProject != null)
			projectText.setText(initialProject.getName());
		
		projectText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				validateFields();
			}
		});
		
		Button button = new Button(container, SWT.PUSH);
		button.setText("Bro&wse...");
		button.setAlignment(SWT.CENTER);
		setButtonLayoutData(button);
		
		button.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				ProjectSelectionDialog dialog = new ProjectSelectionDialog(
						parent.getShell(),
						CorePlugin.getDefault().getPalmProjects());
				// Cancelling, or confirming with no project chosen, leaves the field unchanged.
				if (dialog.open() == ProjectSelectionDialog.OK) {
					IProject project = dialog.getSelectedProject();
					if (project != null) {
						// Writing the name fires the modify listener, and setProject also calls
						// validateFields itself, so validation runs twice here.
						setProject(project);
					}
				}
			}
		});
	}
	
	private void createSceneInfo(final Composite parent) {
		Group group = new Group(parent, SWT.NULL);
		group.setFont(parent.getFont());
		group.setText("Scene Info");
		group.setLayout(new GridLayout(2, false));
		group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		
		Label label = new Label(group, SWT.NONE);
		label.setText("Name:");
		label.setAlignment(SWT.LEFT);
		
		sceneNameText = new Text(group, SWT.SINGLE | SWT.BORDER);
		sceneNameText.setText("");
		sceneNameText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		if (initialSceneName != null)
			sceneNameText.setText(initialSceneName);
		
		sceneNameText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				validateFields();
			}
		});
	}
	
	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		// The null check skips this block if the page is shown before createControl. Focus goes to
		// the scene name when the project field already names a valid Palm project, otherwise to
		// the project field.
		if (visible && sceneNameText != null) {
			if (getProject() != null) {
				sceneNameText.setFocus();
			} else {
				projectText.setFocus();
			}
			validateFields();
		}
	}
	
	private IProject getProjectFromSelection(IStructuredSelection selection) {
		IResource resource = null;
		// Only the first selected element counts; non-resource elements are resolved through their
		// IResource adapter.
		if (selection != null && !selection.isEmpty()) {
			Object element = selection.getFirstElement();
			if (element instanceof IResource) {
				resource = (IResource)element;
			} else if (element instanceof IAdaptable) {
				resource = ((IAdaptable)element).getAdapter(IResource.class);				
			}

			if (resource != null) {
				IProject project = resource.getProject();
				if (project != null && project.exists() && CorePlugin.hasPalmNature(project)) {
					return project;
				}
			}
		}
		return null;
	}
	
	private void setProject(IProject project) {
		if (projectText != null) {
			projectText.setText(project.getName());
		}
		
		validateFields();
	}
	
	/**
	 * Resolves the typed name against the workspace root. For example, "demo" yields null unless a
	 * project "demo" exists and has the Palm nature; empty text also yields null.
	 */
	public IProject getProject() {
		if (projectText == null)
			return initialProject;
		
		String projectName = projectText.getText();
		if (projectName.length() == 0)
			return null;
		
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
		if (project.exists() && CorePlugin.hasPalmNature(project)) {
			return project;
		}
		
		return null;
	}

	/**
	 * Empty text is reported as null, not as an empty string.
	 */
	public String getSceneName() {
		if (sceneNameText == null)
			return initialSceneName;
	
		String sceneName = sceneNameText.getText();
		if (sceneName.length() == 0)
			return null;
		
		return sceneName;
	}
	
	/**
	 * Checks run in a fixed order and stop at the first failure: project name empty, project
	 * missing, not a Palm project, scene name empty, scene already present, scene name invalid.
	 * Empty fields show a plain hint via setMessage, while the other failures show an error.
	 */
	private void validateFields() {
		// Cleared first so every early return leaves the page incomplete.
		setPageComplete(false);
		
		IProject project = null;
		if (projectText != null) {
			String projectName = projectText.getText();
			
			if (projectName.length() == 0) {
				setMessage("Project name must be specified.");
				setErrorMessage(null);
				return;
			}
			
			project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
			
			if (!project.exists()) {
				setMessage(null);
				setErrorMessage("Project " + project.getName() + " does not exist");
				return;
			}

			if (!CorePlugin.hasPalmNature(project)) {
				setMessage(null);
				setErrorMessage("Project " + project.getName() + " is not a Palm project");
				return;
			}
		}
		
		if (sceneNameText != null) {
			String sceneName = sceneNameText.getText();
			if (sceneName.length() == 0) {
				setMessage("Scene name must be specified.");
				setErrorMessage(null);
				return;
			}
			
			// project is null only when the project field was never created; sceneExists then
			// reports false and the name checks still run.
			if (sceneExists(project, sceneName)) {
				setMessage(null);
				setErrorMessage("A scene named \"" + sceneName + "\" already exists");
				return;
			}
			
			if (!isValidSceneName(sceneName)) {
				setMessage(null);
				setErrorMessage("\"" + sceneName + "\" is not a valid scene name");
				return;
			}
		}
		
		setMessage(null);
		setErrorMessage(null);

		setPageComplete(true);
	}
	
	private boolean sceneExists(IProject project, String sceneName) {
		if (project == null)
			return false;
		
		return SceneCreator.sceneExists(project, sceneName);
	}
	
	private boolean isValidSceneName(String sceneName) {
		return SceneCreator.isValidSceneName(sceneName);
	}
}
