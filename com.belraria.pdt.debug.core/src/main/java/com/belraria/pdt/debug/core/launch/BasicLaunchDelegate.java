/*
 * Starts an app on a device from a launch configuration and attaches a debug target to the launch.
 * launch validates the app id, optionally builds a package config from the listed projects,
 * connects to the default or named device, builds framework launch parameters, and asks the
 * Activator for a debug session. The session id is stored on the launch and a BasicDebugTarget
 * named after the app id is added. A session listener then terminates the launch when the session
 * ends. Configuration errors are thrown as CoreException from the error handler before launchApp
 * is called.
 */
package com.belraria.pdt.debug.core.launch;

import com.belraria.pdt.core.CorePlugin;
import com.belraria.pdt.debug.core.Activator;
import com.belraria.pdt.debug.core.model.IDebugSession;
import com.belraria.pdt.debug.core.model.IDebugSessionListener;
import com.belraria.webos.device.Device;
import com.belraria.webos.device.DeviceConnection;
import com.belraria.webos.device.DeviceManager;
import com.belraria.webos.tools.packager.EclipseExclusions;
import com.belraria.webos.tools.packager.ExclusionFilter;
import com.belraria.webos.tools.packager.FileExclusions;
import com.belraria.webos.tools.packager.FilterContainer;
import com.belraria.webos.tools.packager.HiddenFilesFilter;
import com.belraria.webos.tools.packager.IpkExclusions;
import com.belraria.webos.tools.packager.PackageConfig;
import com.belraria.webos.tools.packager.PackageFilter;
import com.belraria.webos.tools.packager.VersionControlExclusions;
import com.belraria.webos.util.JsonUtil;

import java.io.IOException;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.model.ILaunchConfigurationDelegate;
import org.json.JSONException;
import org.json.JSONObject;

public class BasicLaunchDelegate implements ILaunchConfigurationDelegate {

	/* (non-Javadoc)
	 * @see org.eclipse.debug.core.model.ILaunchConfigurationDelegate#launch(org.eclipse.debug.core.ILaunchConfiguration, java.lang.String, org.eclipse.debug.core.ILaunch, org.eclipse.core.runtime.IProgressMonitor)
	 */
	public void launch(ILaunchConfiguration configuration, String mode, ILaunch launch, IProgressMonitor monitor) throws CoreException {
		
		String appId = configuration.getAttribute(ILaunchConstants.ATTR_APP_ID, (String)null);
		// A missing or empty app id aborts the launch.
		if(appId == null || appId.length() == 0){
			throw Activator.errorHandler().newException("no app id specified");
		}

		PackageConfig packageConfig = null;
		// Defaults to true, so a configuration without this attribute needs a project list; when
		// false, packageConfig stays null and the launchApp overload without a package is used.
		boolean copyProjects = configuration.getAttribute(ILaunchConstants.ATTR_COPY_PROJECTS, true);
		if(copyProjects){
			String projectIds = configuration.getAttribute(ILaunchConstants.ATTR_PROJECT_LIST, (String)null);
			if(projectIds == null || projectIds.length() == 0){
				throw Activator.errorHandler().newException("no projects to copy");
			}
			IProject[] projects =  LaunchUtil.getProjectsFromList(projectIds);
			// A non-empty list string that yields no projects is rejected as well.
			if(projects.length == 0) {
				throw Activator.errorHandler().newException("no projects to copy");
			}
			packageConfig = new PackageConfig();
			// One filter instance is shared by every project source.
			PackageFilter filter = getFilter();
			for(IProject project : projects) {
				packageConfig.addSource(project.getLocation().toFile(), filter);
			}
		}
		
		boolean inspectable = configuration.getAttribute(ILaunchConstants.ATTR_INSPECTABLE, false);
		
		DeviceManager manager = CorePlugin.getDefault().getDeviceManager();
		
		DeviceConnection connection = null;
		try{
			Device device = null;
			// Defaults to the manager's default device; otherwise the first device matching the
			// configured name is used.
			if(configuration.getAttribute(ILaunchConstants.ATTR_USE_DEFAULT_DEVICE, true)){
				device = manager.getDefaultDevice();
				if(device == null){
					throw Activator.errorHandler().newException("unable to find default device");
				}
			}else{
				String deviceName = configuration.getAttribute(ILaunchConstants.ATTR_DEVICE_NAME, (String)null);
				if(deviceName == null || deviceName.length() == 0){
					throw Activator.errorHandler().newException("no device name specified");
				}
				device = manager.getFirstMatch(deviceName);
				if(device == null){
					throw Activator.errorHandler().newException("unable to find device: "+deviceName);
				}
			}
			connection = device.connect();
		}catch(IOException x){
			throw Activator.errorHandler().newException(x);
		}
		
		JSONObject params = new JSONObject();
		
		try{
			JSONObject json = new JSONObject();
			// Built into a "mojoConfig" object; log level defaults to 99 and every flag defaults
			// to true.
			json.put("logLevel", configuration.getAttribute(ILaunchConstants.ATTR_LOG_LEVEL, 99));
			json.put("logEvents", configuration.getAttribute(ILaunchConstants.ATTR_LOG_EVENTS, true));
			json.put("debuggingEnabled", configuration.getAttribute(ILaunchConstants.ATTR_DEBUGGING_ENABLED, true));
			json.put("timingEnabled", configuration.getAttribute(ILaunchConstants.ATTR_TIMING_ENABLED, true));
			json.put("escapeHTMLInTemplates", configuration.getAttribute(ILaunchConstants.ATTR_ESCAPE_HTML, true));
			json.put("useNativeJSONParser", configuration.getAttribute(ILaunchConstants.ATTR_USE_NATIVE_JSON, true));
			params.put("mojoConfig", json);
			
			String jsonParams = configuration.getAttribute(ILaunchConstants.ATTR_LAUNCH_PARAMS_JSON, (String)null);
			// Optional JSON text merged into params after mojoConfig is set; malformed text raises
			// JSONException, which is rethrown as CoreException.
			if(jsonParams != null && jsonParams.length() > 0){
				json = new JSONObject(jsonParams);
				JsonUtil.merge(params, json);
			}			
		}catch(JSONException x){
			throw Activator.errorHandler().newException(x);
		}
		
		IDebugSession session = null;
		if(packageConfig != null) {
			session = Activator.getDefault().launchApp(connection, packageConfig, appId, params, inspectable);
		}else{
			session = Activator.getDefault().launchApp(connection, appId, params, inspectable);
		}
		
		// store session id in launch
		launch.setAttribute(ILaunchConstants.SESSION_ID, session.getId());
		// No process is passed, so the target is created with a null DebugProcess.
		BasicDebugTarget target = new BasicDebugTarget(appId, launch, null, session);
		
		launch.addDebugTarget(target);
		
		// Ties the launch's lifetime to the session; a DebugException from terminate is ignored.
		session.addListener(new IDebugSessionListener(){
			public void terminated() {
				try {
					launch.terminate();
				} catch (DebugException e) {
				}
			}
		});
	}
	
	/**
	 * Returns a FilterContainer: first an ExclusionFilter that combines a FileExclusions instance
	 * with Eclipse, version-control and ipk exclusions under case-sensitive matching, then a
	 * hidden-files filter.
	 */
	private PackageFilter getFilter() {
		FileExclusions userExclusions = new FileExclusions();
		ExclusionFilter exclusions = new ExclusionFilter(
				new ExclusionFilter.Exclusions[]{userExclusions});
		exclusions.addExclusion(new EclipseExclusions());
		exclusions.addExclusion(new VersionControlExclusions());
		exclusions.addExclusion(new IpkExclusions());
		exclusions.treatAsCaseInsensitive(false);
		FilterContainer filters = new FilterContainer(new PackageFilter[]{exclusions});
		filters.addFilter(new HiddenFilesFilter());
		return filters;
	}

}
