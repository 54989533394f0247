/*
 * Provides the "Connect" tab for remote debugging, where the user picks a project, a device, a
 * port and an application id. createControl builds the form and fills the project list once.
 * initializeFrom lists devices from a DeviceManager, selects the stored or default device, then
 * connects to that device to list its installed application ids. performApply writes the choices
 * back and stores the matched device's id rather than its displayed name. Each widget change
 * re-runs validateConfiguration, whose outcome is kept in canSave.
 */
package com.belraria.pdt.debug.launch.ui;

import com.belraria.pdt.core.CorePlugin;
import com.belraria.pdt.debug.core.IDebugConstants;
import com.belraria.pdt.debug.ui.Activator;
import com.belraria.pdt.debug.ui.Images;
import com.belraria.webos.device.Device;
import com.belraria.webos.device.DeviceConnection;
import com.belraria.webos.device.DeviceManager;
import com.belraria.webos.tools.appmanager.AppManager;
import com.belraria.webos.tools.packagemanager.AppInfo;

import java.io.IOException;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTab;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class RemoteDebugLaunchTab extends AbstractLaunchConfigurationTab {

    /**
     * Set only by validateConfiguration; stays false until the device, port and application checks
     * all pass.
     */
    protected boolean canSave;
    protected Composite displayArea;
    protected Group launchGroup;
    protected Label projectLabel;
    protected Combo projectCombo;
    protected Label deviceLabel;
    protected Combo deviceCombo;
    protected Label portLabel;
    protected Text portText;
    protected Combo appCombo;
    
    public RemoteDebugLaunchTab() {
        super();
    }

    public String getName() {
        return "Connect";
    }

    @Override
    public Image getImage() {
        return Images.getImage(Images.MAIN_TAB);
    }

    @Override
    public void createControl(Composite parent) {
        displayArea = new Composite(parent, SWT.NONE);
        FormLayout layout = new FormLayout();
        layout.marginTop = 5;
        layout.marginBottom = 5;
        layout.marginLeft = 5;
        layout.marginRight = 5;
        displayArea.setLayout(layout);

        launchGroup = new Group(displayArea, SWT.NONE);
        launchGroup.setText("Launch Options");
        launchGroup.setLayout(new GridLayout(1, false));
        launchGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        
        Composite fieldsComposite = new Composite(launchGroup, SWT.NONE);
        fieldsComposite.setLayout(new GridLayout(2, false));
        fieldsComposite.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));
        
        projectLabel = new Label(fieldsComposite, SWT.LEFT);
        projectLabel.setText("Project:");
        projectCombo = new Combo(fieldsComposite, SWT.DROP_DOWN | SWT.READ_ONLY);
        projectCombo.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        // Project names are added only here, when the tab is built; validation does not check the
        // project choice.
        IProject[] palmProjects = CorePlugin.getDefault().getPalmProjects();
        for (IProject project : palmProjects) {
        	projectCombo.add(project.getName());
        }
        projectCombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				validateConfiguration();
			}
        });
        
        deviceLabel = new Label(fieldsComposite, SWT.LEFT);
        deviceLabel.setText("Device:");
        deviceCombo = new Combo(fieldsComposite, SWT.DROP_DOWN | SWT.READ_ONLY);
        deviceCombo.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        // Changing the device only re-validates; it does not reload the application list, which
        // initializeFrom fills from the device resolved at that time.
        deviceCombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				validateConfiguration();
			}
        });

        portLabel = new Label(fieldsComposite, SWT.LEFT);
        portLabel.setText("Port:");
        portText = new Text(fieldsComposite, SWT.LEFT);
        portText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        portText.addModifyListener(new ModifyListener() {
			
			public void modifyText(ModifyEvent e) {
				validateConfiguration();
			}
		});
        
        Label appLabel = new Label(fieldsComposite, SWT.LEFT);
        appLabel.setText("Application:");
        appCombo = new Combo(fieldsComposite, SWT.DROP_DOWN | SWT.READ_ONLY);
        appCombo.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        appCombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				validateConfiguration();
			}
        });

        // This FormData replaces the GridData set on launchGroup earlier. displayArea uses a
        // FormLayout, so only this one takes effect, pinning the group to the top and stretching
        // it across the full width.
        FormData data = new FormData();
        data.left = new FormAttachment(0, 0);
        data.top = new FormAttachment(0, 0);
        data.right = new FormAttachment(100, 0);
        launchGroup.setLayoutData(data);

        // Runs before any configuration is loaded; with every field empty it fails at the device
        // check and leaves canSave false.
        validateConfiguration();
        setControl(displayArea);
    }
    
    @Override
	public boolean isValid(ILaunchConfiguration launchConfig) {
		return super.isValid(launchConfig);
	}

    public boolean canSave() {
		return canSave;
	}

    /**
     * Checks the device, then the port, then the application, stopping at the first failure. Each
     * outcome marks the tab dirty and refreshes the dialog.
     */
    protected boolean validateConfiguration() {
		canSave = false;
		
		// make sure a device is selected
		String deviceName = deviceCombo.getText();
		if (deviceName.length() == 0) {
			setErrorMessage("No device selected");
			setDirty(true);
			updateLaunchConfigurationDialog();
			return false;
		}
		
		// make sure port number is present
		String portStr = portText.getText();
		if (portStr.length() == 0) {
			setErrorMessage("No port selected");
			setDirty(true);
			updateLaunchConfigurationDialog();
			return false;
		}
		// Accepts 1 through 65535. "0" and "65536" fail the range test, and "80a" throws
		// NumberFormatException, which leaves portValid false.
		boolean portValid = false;
		try {
			int portNumber = Integer.parseInt(portStr);
			portValid = ((portNumber > 0) && (portNumber < 65536));
		} catch (NumberFormatException e) {
		}
		if (!portValid) {
			setErrorMessage("Invalid port number");
			setDirty(true);
			updateLaunchConfigurationDialog();
			return false;
		}

		// make sure an app is selected
		String appId = appCombo.getText();
		if (appId.length() == 0) {
			setErrorMessage("No application selected");
			setDirty(true);
			updateLaunchConfigurationDialog();
			return false;
		}
		
		canSave = true;
		setErrorMessage(null);
		setDirty(true);
		updateLaunchConfigurationDialog();
		return true;
	}

    public void initializeFrom(ILaunchConfiguration configuration) {
    	try {
			// A read-only SWT combo ignores setText for text that is not in its item list, so a
			// stored project that no longer exists does not become the selection.
			String projectList = configuration.getAttribute(IDebugConstants.ATTR_PROJECT_LIST, "");
			projectCombo.setText(projectList);
			
	    	DeviceManager deviceManager = new DeviceManager();
	    	Device deviceToSelect = null;
	    	String deviceNameToSelect = null;
	    	// performApply stores a device id under this key. Null means nothing was saved, and
	    	// the manager's default device is chosen instead.
	    	String selectedDeviceName = configuration.getAttribute(IDebugConstants.ATTR_DEVICE_NAME, (String) null);
			try {
				// The device list is rebuilt on each initialization; an IOException from the
				// manager is logged and leaves deviceNameToSelect null.
				deviceCombo.removeAll();
		    	for (Device device : deviceManager.getAllDevices()) {
					deviceCombo.add(device.getName());
		    	}
				
		    	if (selectedDeviceName == null) {
		    		deviceToSelect = deviceManager.getDefaultDevice();
		    	} else {
		    		deviceToSelect = deviceManager.getFirstMatch(selectedDeviceName);
		    	}
		    	if (deviceToSelect != null)
		    		deviceNameToSelect = deviceToSelect.getName();
			} catch (IOException e) {
				Activator.errorHandler().log(e);
			}
			deviceCombo.setText(deviceNameToSelect != null ? deviceNameToSelect : "");
			
			// The port falls back to DEFAULT_PORT when the attribute is absent.
			int portNumber = configuration.getAttribute(IDebugConstants.PORT_NUMBER, IDebugConstants.DEFAULT_PORT);
			portText.setText(String.valueOf(portNumber));

			String appIdToSelect = configuration.getAttribute(IDebugConstants.ATTR_APP_ID, (String) null);
			// Applications are listed only when a device was resolved, by opening a connection to
			// it. Without a device, or if connecting fails before removeAll, appCombo keeps
			// whatever items it held before.
			if (deviceToSelect != null) {
				try {
					DeviceConnection connection = deviceToSelect.connect();
					AppManager appManager = new AppManager(connection);
					appCombo.removeAll();
					for (AppInfo appInfo : appManager.listApps()) {
						appCombo.add(appInfo.getId());
					}
				} catch (IOException e) {
					Activator.errorHandler().log(e);
				}
			}
			// As with the other read-only combos, a stored application id that is missing from the
			// listed items does not become the selection.
			appCombo.setText(appIdToSelect != null ? appIdToSelect : "");

			// Validation runs inside the try, so a CoreException from reading attributes skips it
			// and leaves canSave at its previous value.
			validateConfiguration();
		} catch (CoreException e) {
			Activator.errorHandler().log(e);
		}
    }

	/**
	 * Writes nothing, so a new configuration starts with every attribute absent and
	 * initializeFrom's fallbacks apply.
	 */
	public void setDefaults(ILaunchConfigurationWorkingCopy config) {
	}

    public void performApply(ILaunchConfigurationWorkingCopy configuration) {
    	// store project list
    	String projectNameToStore = projectCombo.getText();
    	// An empty selection is stored as null, which removes the attribute instead of saving "".
    	configuration.setAttribute(IDebugConstants.ATTR_PROJECT_LIST, projectNameToStore.length() > 0 ? projectNameToStore : null);
    	
    	// store device name
    	DeviceManager deviceManager = new DeviceManager();
    	Device device = null;
    	try {
			// The device is looked up by the name shown in the combo, but its id is what gets
			// stored. If no device matches, null is stored; on IOException the attribute is left
			// as it was.
			device = deviceManager.getFirstMatch(deviceCombo.getText());
			configuration.setAttribute(IDebugConstants.ATTR_DEVICE_NAME, device != null ? device.getId() : null);
		} catch (IOException e) {
			Activator.errorHandler().log(e);
		}    	

    	// store port number
    	String portStr = portText.getText();
    	// Empty or non-numeric port text is stored as 0, which validateConfiguration rejects once
    	// the configuration is loaded into the tab again.
    	int portNumber = 0;
    	try {
    		portNumber = portStr.length() > 0 ? Integer.parseInt(portStr) : 0;
    	} catch (NumberFormatException e) {
    	}
    	configuration.setAttribute(IDebugConstants.PORT_NUMBER, portNumber);
    	
    	// store app id
    	String appId = appCombo.getText();
    	configuration.setAttribute(IDebugConstants.ATTR_APP_ID, appId.length() > 0 ? appId : null);
    }
}
