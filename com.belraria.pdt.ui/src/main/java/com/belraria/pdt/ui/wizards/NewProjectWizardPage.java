/*
 * Adds an "App Info" group (title, vendor, id, version) and a working-set group to the standard
 * new-project page, and validates them with the project name. The fields are linked. Until the
 * user edits the title, it copies the project name. Until the user edits the id, the id is rebuilt
 * from the title (last segment) and the vendor ("com." plus the vendor in lowercase letters and
 * digits). Changes made in code raise ignoreModify so the modify listeners do not count them as
 * user edits. validatePage both syncs the title and checks every field. The vendor and a custom id
 * prefix are remembered across runs through dialog settings.
 */
package com.belraria.pdt.ui.wizards;

import com.belraria.pdt.core.generator.ProjectCreator;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.WizardNewProjectCreationPage;

public class NewProjectWizardPage extends WizardNewProjectCreationPage {
	private static final String PAGE_NAME = "NewProjectWizardPage";

	private static final String SETTINGS_APPVENDOR = PAGE_NAME + ".appVendor";
	private static final String SETTINGS_APPID_PREFIX = PAGE_NAME + ".appIdPrefix";
	private static final String DEFAULT_APPVENDOR = "My Company";
	private static final String DEFAULT_APPVERSION = "1.0.0";

	private IStructuredSelection selection;

	private Text titleText;
	private Text idText;
	private Text versionText;
	private Text vendorText;
	/**
	 * Once set by a user edit, titleModified and idModified are never cleared, so automatic
	 * updates stop for good.
	 */
	private boolean titleModified = false;
	private boolean idModified = false;
	/**
	 * Raised around programmatic setText calls so the listeners skip marking fields as edited and
	 * skip revalidation.
	 */
	private boolean ignoreModify = false;

	// Additional working sets
	private static final String[] WORKING_SET_TYPES = new String[] {
			"org.eclipse.ui.resourceWorkingSetPage", "org.eclipse.jdt.ui.JavaWorkingSetPage" };

	public NewProjectWizardPage(String title, String description,
			IStructuredSelection selection) {
		super(PAGE_NAME);
        setTitle(title);
        setDescription(description);
		this.selection = selection;
	}

	@Override
	public void createControl(Composite parent) {
		super.createControl(parent);
		// The base page's control is a Composite, and the new groups are added below its own
		// controls.
		Composite control = (Composite) getControl();

		createAppInfoGroup(control);
		createWorkingSetGroup(control, selection, WORKING_SET_TYPES);

		Dialog.applyDialogFont(control);
	}

	private void createAppInfoGroup(Composite parent) {
		final Group appInfoGroup = new Group(parent, SWT.NONE);
		appInfoGroup.setFont(parent.getFont());
		appInfoGroup.setText("App Info");
		appInfoGroup.setLayout(new GridLayout(2, false));
		appInfoGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		final Label titleLabel = new Label(appInfoGroup, SWT.NONE);
		titleLabel.setText("Title:");
		titleLabel.setAlignment(SWT.LEFT);
		titleText = new Text(appInfoGroup, SWT.SINGLE | SWT.BORDER);
		titleText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		titleText.addModifyListener(new ModifyListener() {
			
			@Override
			public void modifyText(ModifyEvent e) {
				if ( ! ignoreModify ) {
					NewProjectWizardPage.this.appTitleChangedByUser();
					setPageComplete(validatePage());
				}
			}
		});
		
		final Label vendorLabel = new Label(appInfoGroup, SWT.NONE);
		vendorLabel.setText("Vendor:");
		vendorLabel.setAlignment(SWT.LEFT);
		vendorText = new Text(appInfoGroup, SWT.SINGLE | SWT.BORDER);
		// The vendor is filled in before the id is set up so the default prefix can be derived
		// from it.
		vendorText.setText(getDefaultAppVendor());
		vendorText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		vendorText.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				if ( ! ignoreModify ) {
					NewProjectWizardPage.this.appVendorChangedByUser();
					setPageComplete(validatePage());
				}
			}
		});
		
		final Label idLabel = new Label(appInfoGroup, SWT.NONE);
		idLabel.setText("Id:");
		idLabel.setAlignment(SWT.LEFT);
		idText = new Text(appInfoGroup, SWT.SINGLE | SWT.BORDER);
		// Example: no stored prefix and vendor "My Company" give "com.mycompany", so the id starts
		// as "com.mycompany.".
		String idPrefix = getDefaultAppIdPrefix();
		if (idPrefix == null)
			idPrefix = computeIdPrefix(vendorText.getText());
		if (idPrefix != null && idPrefix.length() > 0)
			idText.setText(idPrefix + ".");
		idText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		idText.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				if ( ! ignoreModify ) {
					NewProjectWizardPage.this.appIdChangedByUser();
					setPageComplete(validatePage());
				}
			}
		});
		
		final Label versionLabel = new Label(appInfoGroup, SWT.NONE);
		versionLabel.setText("Version:");
		versionLabel.setAlignment(SWT.LEFT);
		versionText = new Text(appInfoGroup, SWT.SINGLE | SWT.BORDER);
		versionText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		versionText.setText(getDefaultAppVersion());
		versionText.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				if ( ! ignoreModify ) {
					NewProjectWizardPage.this.appVersionChangedByUser();
					setPageComplete(validatePage());
				}
			}
		});
	}
	
	/**
	 * Keeps everything before the last dot as the prefix and replaces the rest with the title
	 * slug. Example: id "com.mycompany." and title "Hello World!" give "com.mycompany.helloworld".
	 * If there is no dot, or only a leading one, the id becomes the slug alone.
	 */
	private void updateIdFromTitle() {
		final String id = idText.getText();
		String idPrefix = null;
		int dot = id.lastIndexOf('.');
		if (dot > 0)
			idPrefix = id.substring(0, dot);

		String title_id = computeIdSuffix(titleText.getText());

		String newId;
		if (idPrefix != null && idPrefix.length() > 0)
			newId = idPrefix + "." + title_id;
		else
			newId = title_id;

		// The id is updated only on a real change, with the guard up so idModified stays false.
		if (!newId.equals(id)) {
			ignoreModify = true;
			idText.setText(newId);
			ignoreModify = false;
		}
	}
	
	/**
	 * Keeps the text after the last dot and replaces the prefix. Example:
	 * "com.mycompany.helloworld" with vendor "Acme Inc" becomes "com.acmeinc.helloworld". An id
	 * with no inner dot keeps no suffix and becomes "com.acmeinc.".
	 */
	private void updateIdFromVendor() {
		final String id = idText.getText();
		String remainingId = "";
		int dot = id.lastIndexOf('.');
		if (dot > 0)
			remainingId = id.substring(dot + 1);

		String vendor_id = computeIdPrefix(vendorText.getText());

		String newId;
		if (vendor_id != null && vendor_id.length() > 0)
			newId = vendor_id + "." + remainingId;
		else
			newId = remainingId;

		if (!newId.equals(id)) {
			ignoreModify = true;
			idText.setText(newId);
			ignoreModify = false;
		}
	}

	/**
	 * Runs on every validatePage call. If the title changes, the id is re-derived as well unless
	 * the user has edited the id.
	 */
	private void projectNameChangedByUser() {
        final String projectName = this.getProjectName();
		if ( ! titleModified ) {
			final String title = titleText.getText();
			final String newTitle = computeAppTitle(projectName);
			if ( ! newTitle.equals(title)) {
				ignoreModify = true;
				titleText.setText(newTitle);
				ignoreModify = false;

				if (!idModified)
					updateIdFromTitle();
			}
		}
	}

	private void appTitleChangedByUser() {
		titleModified = true;
		
		if ( ! idModified ) {
			updateIdFromTitle();
		}
	}

	private void appVendorChangedByUser() {
		if ( ! idModified ) {
			updateIdFromVendor();
		}
	}

	private void appIdChangedByUser() {
		idModified = true;
	}

	private void appVersionChangedByUser() {
	}

	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		// A null titleText means createControl has not run yet, so there are no fields to
		// validate.
		if ( visible && titleText != null ) {
			setPageComplete(validatePage());
		}
	}

	/**
	 * Uses the vendor saved by a previous run, or the built-in default.
	 */
	public String getDefaultAppVendor() {
		IDialogSettings settings = getDialogSettings();
		if (settings != null) {
			String vendor = settings.get(SETTINGS_APPVENDOR);
			if (vendor != null)
				return vendor;
		}
		return DEFAULT_APPVENDOR;
	}

	/**
	 * null tells createAppInfoGroup to derive the prefix from the vendor instead.
	 */
	public String getDefaultAppIdPrefix() {
		IDialogSettings settings = getDialogSettings();
		if (settings != null) {
			String prefix = settings.get(SETTINGS_APPID_PREFIX);
			if (prefix != null)
				return prefix;
		}
		return null;
	}

	public String getDefaultAppVersion() {
		return DEFAULT_APPVERSION;
	}

	/**
	 * The vendor is written only when it differs from the current default. The id prefix (text
	 * before the last dot) is kept only when it differs from what the vendor would produce.
	 * Example: vendor "Acme" with id "org.acme.app" stores "org.acme", while "com.acme.app" writes
	 * null instead.
	 */
	public void saveDialogSettings() {
		IDialogSettings settings = getDialogSettings();
		String value;
		if (settings != null) {
			value = vendorText.getText();
			if (!value.equals(getDefaultAppVendor()))
				settings.put(SETTINGS_APPVENDOR, value);

			value = "";
			String id = idText.getText();
			int dot = id.lastIndexOf('.');
			if (dot > 0)
				value = id.substring(0, dot);
			if (value.length() == 0 || value.equals(computeIdPrefix(vendorText.getText()))) {
				settings.put(SETTINGS_APPID_PREFIX, (String) null);
			} else
				settings.put(SETTINGS_APPID_PREFIX, value);
		}
	}

	/**
	 * Each getter returns null both before the controls exist and when the field is empty, so
	 * callers see blank input as null.
	 */
	public String getAppTitle() {
		if (titleText == null)
			return null;
		String str = titleText.getText();
		if (str.length() == 0)
			return null;
		return str;
	}

	public String getAppVendor() {
		if (vendorText == null)
			return null;
		String str = vendorText.getText();
		if (str.length() == 0)
			return null;
		return str;
	}

	public String getAppId() {
		if (idText == null)
			return null;
		String str = idText.getText();
		if (str.length() == 0)
			return null;
		return str;
	}

	public String getAppVersion() {
		if (versionText == null)
			return null;
		String str = versionText.getText();
		if (str.length() == 0)
			return null;
		return str;
	}

	/**
	 * titleText can be null when this runs during super.createControl, before the app group
	 * exists. The title is synced from the project name even when the base checks fail. The app
	 * fields are checked only after the name and location pass.
	 */
	@Override
    protected boolean validatePage() {
        boolean valid = super.validatePage();
        if (titleText != null) {
        	projectNameChangedByUser();
        	if (valid) {
        		valid = validateAppInfo();
        	}
        }
		return valid;
	}
	
	public String computeAppTitle(String project) {
		return project;
	}
	
	/**
	 * Fields are checked in order: title, vendor, id, version. The first empty or invalid one sets
	 * the error and stops. setMessage(null) clears any info message so only the error shows.
	 */
	private boolean validateAppInfo() {
		if (titleText != null) {
			String str = titleText.getText();
			if (str.length() == 0) {
				setErrorMessage("A title is required");
				return false;
			}
			if (!isValidAppTitle(str)) {
				setMessage(null);
				setErrorMessage("\"" + str + "\" is not a valid title");
				return false;
			}
		}
		
		if (vendorText != null) {
			String str = vendorText.getText();
			if (str.length() == 0) {
				setErrorMessage("A vendor is required");
				return false;
			}
			if (!isValidAppVendor(str)) {
				setMessage(null);
				setErrorMessage("\"" + str + "\" is not a valid vendor");
				return false;
			}
		}

		if (idText != null) {
			String str = idText.getText();
			if (str.length() == 0) {
				setErrorMessage("An id is required");
				return false;
			}
			if (!isValidAppId(str)) {
				setMessage(null);
				setErrorMessage("\"" + str + "\" is not a valid id");
				return false;
			}
		}
		
		if (versionText != null) {
			String str = versionText.getText();
			if (str.length() == 0) {
				setErrorMessage("A version is required");
				return false;
			}
			if (!isValidAppVersion(str)) {
				setMessage(null);
				setErrorMessage("\"" + str + "\" is not a valid version");
				return false;
			}
		}

		setErrorMessage(null);
		setPageComplete(true);
		return true;
	}
	
	private boolean isValidAppTitle(String title) {
		return ProjectCreator.isValidAppTitle(title);
	}
	
	private boolean isValidAppId(String id) {
		return ProjectCreator.isValidAppId(id);
	}
	
	private boolean isValidAppVersion(String version) {
		return ProjectCreator.isValidAppVersion(version);
	}
	
	private boolean isValidAppVendor(String vendor) {
		return ProjectCreator.isValidAppVendor(vendor);
	}
	
	/**
	 * Example: "My Company" gives "com.mycompany". A vendor with no ASCII letters or digits yields
	 * just "com.", so the result is never empty.
	 */
	private static String computeIdPrefix(String vendor) {
		String simpleVendor = vendor.toLowerCase().replaceAll("[^a-z0-9]", "");
		return "com." + simpleVendor; 
	}

	/**
	 * Example: "Hello World!" gives "helloworld". A title without ASCII letters or digits gives an
	 * empty string.
	 */
	private static String computeIdSuffix(String title) {
		return title.toLowerCase().replaceAll("[^a-z0-9]", "");
	}
	
}
