/*
 * Implements a launch-configuration tab where the user picks either the default device or a device
 * entered by name. createControl builds a "Device" group with two radio rows, a name field and a
 * browse button. Every radio click, keystroke in the name field and browse result goes through
 * validateConfiguration. That method sets the canSave flag read by canSave(), shows the error
 * message and refreshes the dialog. initializeFrom loads the two launch attributes into the
 * widgets, and performApply writes the widget state back.
 */
package com.belraria.pdt.debug.launch.ui;

import com.belraria.pdt.core.CorePlugin;
import com.belraria.pdt.debug.core.launch.ILaunchConstants;
import com.belraria.pdt.debug.ui.Activator;
import com.belraria.webos.device.Device;

import java.io.IOException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.debug.ui.IDebugUIConstants;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Text;

@SuppressWarnings("restriction")
public class TargetTab extends AbstractLaunchTab 
{
	/**
	 * Returned by getId; it is built from the plug-in ID so the tab ID is scoped to this plug-in.
	 */
	protected static final String ID = Activator.PLUGIN_ID + ".TargetTab";
	protected static final String NAME = "Target";

	// Fields
	protected Button useDefaultButton;
	protected Button useDeviceNameButton;
	protected Text deviceNameText;
	protected Button deviceBrowseButton;

	/**
	 * Written only by validateConfiguration and returned by canSave(); it holds false until the
	 * first validation succeeds.
	 */
	protected boolean canSave;
	
	
	public TargetTab()
	{
	}
	

	public String getId() { return ID; }
	public String getName() { return NAME; }
	@Override
	public Image getImage() { return DebugUITools.getImage(IDebugUIConstants.IMG_LCL_DISCONNECT); }
	
	@Override
	public void createControl(Composite parent) 
	{
		// The cast below assumes createComposite installs a GridLayout; with any other layout it
		// throws ClassCastException.
		final Composite comp = createComposite(parent, parent.getFont(), 1, 1, GridData.FILL_BOTH);
		((GridLayout)comp.getLayout()).verticalSpacing = 0;
		
		createTargetEditor(comp);
		
		// Registers the composite as this tab's control, which the launch dialog displays.
		setControl(comp);
	}
	
	protected void createTargetEditor(Composite parent)
	{
		Font font = parent.getFont();
		Group group = new Group(parent, SWT.NONE);
		group.setText("Device");
		group.setFont(font);
		// The three columns hold, in creation order, the "Device name" radio, the name field and
		// the browse button; the default radio spans all three.
		GridLayout layout = new GridLayout(3, false);
		group.setLayout(layout);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.horizontalSpan = 1;
		group.setLayoutData(gd);
		
		createDefaultComp(group);
		createDeviceComp(group);
	}
	
	protected void createDefaultComp(Composite parent)
	{
		// Create radio button for default device
		useDefaultButton = createRadioButton(parent, "Use default device");
		GridData gridData = new GridData(SWT.LEFT, SWT.TOP, false, false);
		// Spanning all three columns puts the default radio on its own row above the device-name
		// row.
		gridData.horizontalSpan = 3;
		useDefaultButton.setLayoutData(gridData);
		useDefaultButton.addSelectionListener(new SelectionListener() 
		{
			// Switching mode changes whether an empty name counts as an error, so enablement is
			// refreshed before validation runs.
			public void widgetSelected(SelectionEvent event) 
			{
				updateButtonState();
				validateConfiguration();
			}
			public void widgetDefaultSelected(SelectionEvent event) {}
		});
	}
	
	protected void createDeviceComp(Composite parent)
	{
		// Create radio button for specific device name
		useDeviceNameButton = createRadioButton(parent, "Device name:");
		GridData gridData = new GridData(SWT.LEFT, SWT.FILL, false, false);
		useDeviceNameButton.setLayoutData(gridData);
		useDeviceNameButton.addSelectionListener(new SelectionListener() 
		{
			public void widgetSelected(SelectionEvent event) 
			{
				updateButtonState();
				validateConfiguration();
			}
			public void widgetDefaultSelected(SelectionEvent event) {}
		});
		
		// Create device name field
		deviceNameText = createSingleText(parent, 1);
		
		deviceNameText.addModifyListener(new ModifyListener() 
		{
			public void modifyText(ModifyEvent e) 
			{
				// Revalidates on every edit so the error message and canSave follow the field as
				// the user types.
				validateConfiguration();
			}
		});

		// Create browse button for picking a device
		deviceBrowseButton = createPushButton(parent, "&Browse...", null);
		deviceBrowseButton.addSelectionListener(new SelectionListener() 
		{
			public void widgetDefaultSelected(SelectionEvent event) {}
			
			public void widgetSelected(SelectionEvent event) 
			{
				// Validates after the dialog closes, whether or not a device was chosen.
				handleBrowseButtonSelected();
				validateConfiguration();
			}
		});
	}
	
	
	/**
	 * Greys out the name field and browse button while the default is selected; the field keeps
	 * its text, so performApply still stores it.
	 */
	protected void updateButtonState()
	{
		final boolean useDefault = useDefaultButton.getSelection();
	
		deviceNameText.setEnabled(!useDefault);
		deviceBrowseButton.setEnabled(!useDefault);
	}
	
	
	//----------------------------------------------------------------------------------------------
	// AbstractLaunchConfigurationTab methods
	//----------------------------------------------------------------------------------------------
	
	public void setDefaults(ILaunchConfigurationWorkingCopy config)
	{
		// A new configuration uses the default device and has no name.
		config.setAttribute(ILaunchConstants.ATTR_USE_DEFAULT_DEVICE, true);
		config.setAttribute(ILaunchConstants.ATTR_DEVICE_NAME, (String)null);
	}

	@Override
	public void initializeFrom(ILaunchConfiguration config)
	{
		super.initializeFrom(config);
		
		try
		{
			// A configuration without the attribute is treated as using the default device.
			final boolean useDefault = config.getAttribute(ILaunchConstants.ATTR_USE_DEFAULT_DEVICE, true);
			useDefaultButton.setSelection(useDefault);
			// Both radios are set explicitly because selecting one SWT radio in code does not
			// clear its sibling.
			useDeviceNameButton.setSelection(!useDefault);
			final String deviceName = config.getAttribute(ILaunchConstants.ATTR_DEVICE_NAME, (String)null);
			// A missing name shows as an empty field rather than the text "null".
			deviceNameText.setText((deviceName != null) ? deviceName : "");
		} 
		catch (CoreException ce) 
		{
			// On failure the error is only logged; the widgets keep their earlier values and the
			// steps below still run.
			Activator.errorHandler().log(ce);
		}

		// Runs after loading so that enablement and the error message match the loaded values.
		updateButtonState();
		validateConfiguration();
	}
	
	public void performApply(ILaunchConfigurationWorkingCopy config) 
	{
		// The name is stored trimmed even when the default device is selected; for example "  tv1
		// " is saved as "tv1".
		config.setAttribute(ILaunchConstants.ATTR_USE_DEFAULT_DEVICE, useDefaultButton.getSelection());
		config.setAttribute(ILaunchConstants.ATTR_DEVICE_NAME, deviceNameText.getText().trim());
	}
	
	public boolean canSave()
	{
		return canSave;
	}
	
	protected boolean validateConfiguration()
	{
		// Cleared first so the flag stays false if the error branch returns.
		canSave = false;
		
		// The only error case is a selected named device whose trimmed name is empty, for example
		// "   ".
		if (!useDefaultButton.getSelection() && deviceNameText.getText().trim().length() == 0) 
		{
		    setErrorMessage("Device name is required");
		    // Both branches mark the tab dirty and refresh the dialog so that it re-reads the
		    // error message and the buttons' state.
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
	
	@Override
	public boolean isValid(ILaunchConfiguration config) 
	{
		return super.isValid(config);
	}

	
	protected void handleBrowseButtonSelected() 
	{
		try 
		{
			// Lists every device known to the core device manager; an IOException from this lookup
			// is logged and the field is left unchanged.
			final Device[] devices = CorePlugin.getDefault().getDeviceManager().getAllDevices();
			TargetSelectionDialog dialog = new TargetSelectionDialog(getShell(), devices);
			// Only OK with a non-null selection replaces the field text; cancelling leaves it as
			// it was.
			if (dialog.open() == IDialogConstants.OK_ID)
			{
				Device device = dialog.getSelectedTarget();
				if (device != null)
				{
					final String deviceName = device.getName();
					deviceNameText.setText(deviceName);
				}
			}
		} 
		catch (IOException e) 
		{
			Activator.errorHandler().log(e);
		}
	}
}
