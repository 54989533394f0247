/*
 * Provides a launch-configuration tab for a log level, five framework flags and free-form JSON
 * launch parameters. createControl builds the widgets and validates once. initializeFrom copies
 * stored attributes into the widgets, and performApply writes them back. setDefaults seeds a new
 * configuration with the same values that initializeFrom falls back to. Each edit to the log-level
 * or JSON field re-runs validateConfiguration, which sets the canSave flag the dialog reads
 * through canSave() and pushes an error message and a refresh to the dialog.
 */
package com.belraria.pdt.debug.launch.ui;

import com.belraria.pdt.debug.core.launch.ILaunchConstants;
import com.belraria.pdt.debug.ui.Activator;
import com.belraria.pdt.debug.ui.Images;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.json.JSONException;
import org.json.JSONObject;

public class ParamsTab extends AbstractLaunchTab {

	protected static final String ID = "com.belraria.pdt.debug.ui.ParamsTab";
	protected static final String NAME = "Parameters";
	
	protected Text logLevelText;
	protected Button logEventsButton;
	protected Button debuggingEnabledButton;
	protected Button timingEnabledButton;
	protected Button escapeHTMLInTemplatesButton;
	protected Button useNativeJSONParserButton;
	protected Text paramsText;
	
	/**
	 * Holds the result of the last validateConfiguration run; false from construction until a run
	 * passes both the log-level check and the JSON check.
	 */
	protected boolean canSave;
	
	public ParamsTab() {
		super();
	}

	@Override
	public String getId() {
		return ID;
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public Image getImage() {
		return Images.getImage(Images.PARAMETERS_TAB);
	}

	@Override
	public void createControl(Composite parent) {
		// The cast on the next line assumes createComposite installs a GridLayout; zero vertical
		// spacing stacks the framework group directly above the parameters group.
		Composite container = createComposite(parent, parent.getFont(), 1, 1, GridData.FILL_BOTH);
		((GridLayout) container.getLayout()).verticalSpacing = 0;
		
		createFrameworkOptions(container);
		createParamOptions(container);

		// Must come after both create methods, because validateConfiguration reads logLevelText
		// and paramsText and would throw NullPointerException if either were still null.
		validateConfiguration();
		setControl(container);
	}
	
	protected void createFrameworkOptions(Composite parent) {
		Font font = parent.getFont();
		
		Group frameworkGroup = new Group(parent, SWT.NONE);
		frameworkGroup.setText("Framework config:");
		frameworkGroup.setFont(font);
		GridLayout layout = new GridLayout(2, false);
		layout.verticalSpacing = 0;
		frameworkGroup.setLayout(layout);
		GridData groupData = new GridData(SWT.FILL, SWT.FILL, true, false);
		groupData.horizontalSpan = 1;
		frameworkGroup.setLayoutData(groupData);
		
		Composite optionsComposite = new Composite(frameworkGroup, SWT.NONE);
		optionsComposite.setLayout(new GridLayout(2, false));
		GridData innerData = new GridData(SWT.FILL, SWT.FILL, true, false);
		innerData.horizontalSpan = 2;
		optionsComposite.setLayoutData(innerData);
		
		Label label = new Label(optionsComposite, SWT.NONE);
		label.setText("logLevel:");
		label.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		logLevelText = createSingleText(optionsComposite, 1);
		GridData textData = new GridData(SWT.LEFT, SWT.FILL, true, false);
		textData.minimumWidth = 30;
		textData.widthHint = 40;
		logLevelText.setLayoutData(textData);
		logLevelText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				validateConfiguration();
			}
		});
		// Refuses keystrokes and pastes whose result would not be an integer from 0 to 99, so the
		// field is either empty or holds at most two digits; the modify listener above then
		// validates whatever got through.
		logLevelText.addVerifyListener(new VerifyListener() {
			public void verifyText(VerifyEvent e) {
				try {
					String text = logLevelText.getText();
					// Builds the text as it would look after the edit by splicing e.text over the
					// replaced range from e.start to e.end. Example: with "9" in the field, typing
					// "5" at position 1 gives "95", which is accepted; one more digit gives "953",
					// which the length test refuses.
					String s = text.substring(0, e.start) + e.text + text.substring(e.end);
					if (s.length() == 0) {
						// allow empty string
						return;
					}
					if (s.length() > 2) {
						// we only accept two digits
						e.doit = false;
						return;
					}
					// A lone "-" or a letter throws NumberFormatException and is refused in the
					// catch; "-5" parses but fails the range test.
					int levelValue = Integer.parseInt(s);
					if (levelValue < 0 || levelValue > 99) {
						e.doit = false;
						return;
					}
				} catch (NumberFormatException ex) {
					// numbers only
					e.doit = false;
				}
			}
		});
		
		logEventsButton = createCheckButton(frameworkGroup, "logEvents");
		debuggingEnabledButton = createCheckButton(frameworkGroup, "debuggingEnabled");
		timingEnabledButton = createCheckButton(frameworkGroup, "timingEnabled");
		escapeHTMLInTemplatesButton = createCheckButton(frameworkGroup, "escapeHTMLInTemplates");
		useNativeJSONParserButton = createCheckButton(frameworkGroup, "useNativeJSONParser");
	}
	
	protected void createParamOptions(Composite parent) {
		Font font = parent.getFont();
		
		Group paramsGroup = new Group(parent, SWT.NONE);
		paramsGroup.setText("Launch parameters (JSON):");
		paramsGroup.setFont(font);
		paramsGroup.setLayout(new GridLayout(2, false));
		GridData groupData = new GridData(SWT.FILL, SWT.FILL, true, true);
		groupData.horizontalSpan = 1;
		paramsGroup.setLayoutData(groupData);
		
		paramsText = new Text(paramsGroup, SWT.MULTI | SWT.BORDER | SWT.WRAP);
		paramsText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		paramsText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				validateConfiguration();
			}
		});
	}
		
	@Override
	public void setDefaults(ILaunchConfigurationWorkingCopy workingCopy) {
		// These match the fallbacks used in initializeFrom, so a configuration missing these
		// attributes shows the same values it would get here; a null JSON value means no launch
		// parameters.
		workingCopy.setAttribute(ILaunchConstants.ATTR_LOG_LEVEL, 99);
		workingCopy.setAttribute(ILaunchConstants.ATTR_LOG_EVENTS, true);
		workingCopy.setAttribute(ILaunchConstants.ATTR_DEBUGGING_ENABLED, true);
		workingCopy.setAttribute(ILaunchConstants.ATTR_TIMING_ENABLED, true);
		workingCopy.setAttribute(ILaunchConstants.ATTR_ESCAPE_HTML, true);
		workingCopy.setAttribute(ILaunchConstants.ATTR_USE_NATIVE_JSON, true);
		workingCopy.setAttribute(ILaunchConstants.ATTR_LAUNCH_PARAMS_JSON, (String) null);
	}

	@Override
	public void initializeFrom(ILaunchConfiguration configuration) {
		super.initializeFrom(configuration);
		
		// A CoreException stops the filling at the failing attribute. Widgets after it keep their
		// previous contents, the error is logged, and validation still runs below.
		try {
			// get values
			int logLevel = configuration.getAttribute(ILaunchConstants.ATTR_LOG_LEVEL, 99);
			logLevelText.setText(String.valueOf(logLevel));

			boolean logEvents = configuration.getAttribute(ILaunchConstants.ATTR_LOG_EVENTS, true);
			logEventsButton.setSelection(logEvents);

			boolean debuggingEnabled = configuration.getAttribute(ILaunchConstants.ATTR_DEBUGGING_ENABLED, true);
			debuggingEnabledButton.setSelection(debuggingEnabled);

			boolean timingEnabled = configuration.getAttribute(ILaunchConstants.ATTR_TIMING_ENABLED, true);
			timingEnabledButton.setSelection(timingEnabled);

			boolean escapeHtml = configuration.getAttribute(ILaunchConstants.ATTR_ESCAPE_HTML, true);
			escapeHTMLInTemplatesButton.setSelection(escapeHtml);

			boolean useNativeJson = configuration.getAttribute(ILaunchConstants.ATTR_USE_NATIVE_JSON, true);
			useNativeJSONParserButton.setSelection(useNativeJson);

			String jsonParams = configuration.getAttribute(ILaunchConstants.ATTR_LAUNCH_PARAMS_JSON, (String) null);
			// A missing JSON attribute shows as an empty field, which validation treats as no
			// parameters.
			paramsText.setText(jsonParams != null ? jsonParams : "");
		} catch (CoreException e) {
			Activator.errorHandler().log(e);
		}
		
		validateConfiguration();
	}

	@Override
	public void performApply(ILaunchConfigurationWorkingCopy workingCopy) {
		// set values
		String logLevelStr = logLevelText.getText();
		// The log-level attribute is written only when the field parses as an integer; an empty
		// field leaves the attribute as it was, and the 99 here is never stored.
		int logLevel = 99;
		if (logLevelStr.length() > 0) {
			try {
				logLevel = Integer.parseInt(logLevelStr);
				workingCopy.setAttribute(ILaunchConstants.ATTR_LOG_LEVEL, logLevel);
			} catch (NumberFormatException e) {
			}
		}
		workingCopy.setAttribute(ILaunchConstants.ATTR_LOG_EVENTS, logEventsButton.getSelection());
		workingCopy.setAttribute(ILaunchConstants.ATTR_DEBUGGING_ENABLED, debuggingEnabledButton.getSelection());
		workingCopy.setAttribute(ILaunchConstants.ATTR_TIMING_ENABLED, timingEnabledButton.getSelection());
		workingCopy.setAttribute(ILaunchConstants.ATTR_ESCAPE_HTML, escapeHTMLInTemplatesButton.getSelection());
		workingCopy.setAttribute(ILaunchConstants.ATTR_USE_NATIVE_JSON, useNativeJSONParserButton.getSelection());

		try {
			String jsonParams = paramsText.getText();
			// only do this if they've actually provided some parameters
			String json = null;
			// Empty text and an empty object such as "{}" both store null. Anything else is parsed
			// and stored re-indented by two spaces, so {"a":1,"b":2} is saved with one key per
			// line. A JSONException skips setAttribute and leaves the stored value unchanged.
			if (jsonParams.length() > 0) {
				JSONObject params = new JSONObject(jsonParams);
				if (params.length() > 0) {
					json = params.toString(2);
				}
			}
			workingCopy.setAttribute(ILaunchConstants.ATTR_LAUNCH_PARAMS_JSON, json);
		} catch (JSONException e) {
		}
	}
	
	@Override
	public boolean canSave() {
		// Returns the flag computed by the most recent validateConfiguration call.
		return canSave;
	}
	
	@Override
	public boolean isValid(ILaunchConfiguration launchConfig) {
		return super.isValid(launchConfig);
	}
	
	/**
	 * Runs the log-level checks first and then the JSON check, stopping at the first failure.
	 * Every path, passing or failing, marks the tab dirty and refreshes the dialog so that the
	 * error message and the save state update. Returns true only when all checks pass, and in that
	 * case the error message is cleared.
	 */
	protected boolean validateConfiguration() {
		canSave = false;
		
		// make sure log level is present
		String logLevelStr = logLevelText.getText();
		// The verify listener lets the field become empty while the user is typing, so an empty
		// value is caught here instead.
		if (logLevelStr.length() == 0) {
			setErrorMessage("Log level not specified");
			setDirty(true);
			updateLaunchConfigurationDialog();
			return false;
		}
		
		// make sure numeric and between 0 and 99
		try {
			// Negative values, values above 99 and non-numeric text all get the same message.
			int logLevel = Integer.parseInt(logLevelStr);
			if (logLevel < 0 || logLevel > 99) {
				setErrorMessage("Log level must be a number between 0 and 99");
				setDirty(true);
				updateLaunchConfigurationDialog();
				return false;
			}
		} catch (NumberFormatException e) {
			setErrorMessage("Log level must be a number between 0 and 99");
			setDirty(true);
			updateLaunchConfigurationDialog();
			return false;
		}

		// make sure parameters are valid
		try {
			String jsonParams = paramsText.getText();
			// only validate the params if they've actually provided some
			if (jsonParams.length() > 0) {
				JSONObject params = new JSONObject(jsonParams);
				if (params.length() > 0) {
					params.toString(2);
				}
			}
		} catch (JSONException e) {
			setErrorMessage("Parameters must contain valid JSON");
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
	
}
