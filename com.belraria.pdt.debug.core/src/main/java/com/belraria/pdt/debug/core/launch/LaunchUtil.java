package com.belraria.pdt.debug.core.launch;

import com.belraria.pdt.core.CorePlugin;
import com.belraria.pdt.core.config.IProjectConstants;
import com.belraria.pdt.core.util.AppUtil;
import com.belraria.pdt.debug.core.Activator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static utility methods for creating, and obtaining launch configurations.
 */
public abstract class LaunchUtil {

	/**
	 * Returned when the launch type is unknown or the lookup fails, so callers never receive null.
	 */
	public static ILaunchConfiguration[] EMPTY_CONFIGS = new ILaunchConfiguration[0];
	
	private LaunchUtil() { }
	
	/**
	 * Get all PDT launch configurations.
	 * 
	 * @return
	 */
	public static ILaunchConfiguration[] getPalmLaunchConfigurations() {
		ILaunchManager manager = DebugPlugin.getDefault().getLaunchManager();
		ILaunchConfigurationType type = manager.getLaunchConfigurationType(
				ILaunchConstants.PALM_LAUNCH_CONFIGURATION_TYPE);
		// A missing type is logged rather than thrown, and callers simply see no configurations.
		if (type != null) {
			try {
				return manager.getLaunchConfigurations(type);
			} catch (CoreException e) {
				CorePlugin.errorHandler().log(e);
			}
		} else {
			CorePlugin.errorHandler().log("No launch configurations of type com.belraria.pdt.debug.core.launch.basicLaunch");
		}
		return EMPTY_CONFIGS;
	}
	
	/**
	 * Get launch configuration associated with the given project.
	 * 
	 * @param project
	 * @return
	 */
	public static ILaunchConfiguration getLaunchConfiguration(IProject project) {
		try {
			// Returns the first configuration whose project list names the project. Configurations
			// with no list are skipped. Null means nothing matched or the lookup failed.
			for (ILaunchConfiguration config : getPalmLaunchConfigurations()) {
				String projectList = config.getAttribute(ILaunchConstants.ATTR_PROJECT_LIST, (String)null);
				if (projectList == null || projectList.length() == 0) {
					continue;
				}
				for (IProject p : getProjectsFromList(projectList)) {
					if (p.equals(project)) return config;
				}
			}
		} catch (CoreException e) {
			CorePlugin.errorHandler().log(e);
		}
		return null;
	}
	
	/**
	 * Create and save a launch configuration for the given project.
	 * 
	 * @param project
	 * @return
	 * @throws CoreException
	 */
	public static ILaunchConfiguration createLaunchConfiguration(IProject project) throws CoreException {
		ILaunchManager manager = DebugPlugin.getDefault().getLaunchManager();
		ILaunchConfigurationType launchConfigType = 
			manager.getLaunchConfigurationType(ILaunchConstants.PALM_LAUNCH_CONFIGURATION_TYPE);
		if (launchConfigType == null) {
			throw CorePlugin.errorHandler().newException("No launch configurations of type com.belraria.pdt.debug.core.launch.basicLaunch");
		}
		
		// The name is made unique from the project name so an existing configuration is never
		// overwritten.
		ILaunchConfigurationWorkingCopy workingCopy = launchConfigType.newInstance(null,
				manager.generateUniqueLaunchConfigurationNameFrom(project.getName()));
		
		// get an appId
		String appId = null;

		// get required projects and find appId
		IProject[] requiredProjects = getRequiredProjects(new IProject[]{project});
		// requiredProjects comes from a HashSet, so when several projects have an app id, which
		// one is chosen is not fixed.
		for (IProject p : requiredProjects) {
			String id = AppUtil.getAppId(p);
			if (id != null) {
				appId = id;
				break;
			}
		}
		// Without an app id the working copy is never saved, and an exception is raised instead.
		if (appId == null) {
			throw CorePlugin.errorHandler().newException("Could not create launch configuration for project "+project);
		}

		// set up the launch configuration
		workingCopy.setAttribute(ILaunchConstants.ATTR_PROJECT_LIST, 
				getProjectListFromProjects(requiredProjects));
		workingCopy.setAttribute(ILaunchConstants.ATTR_APP_ID, appId);
		// BasicLaunchDelegate uses these same values as fallbacks when an attribute is absent, so
		// keep the two in step.
		workingCopy.setAttribute(ILaunchConstants.ATTR_COPY_PROJECTS, true);
		workingCopy.setAttribute(ILaunchConstants.ATTR_INSPECTABLE, false);
		workingCopy.setAttribute(ILaunchConstants.ATTR_USE_DEFAULT_DEVICE, true);
		workingCopy.setAttribute(ILaunchConstants.ATTR_DEVICE_NAME, (String)null);
		workingCopy.setAttribute(ILaunchConstants.ATTR_LOG_LEVEL, 99);
		workingCopy.setAttribute(ILaunchConstants.ATTR_LOG_EVENTS, true);
		workingCopy.setAttribute(ILaunchConstants.ATTR_DEBUGGING_ENABLED, true);
		workingCopy.setAttribute(ILaunchConstants.ATTR_TIMING_ENABLED, true);
		workingCopy.setAttribute(ILaunchConstants.ATTR_ESCAPE_HTML, true);
		workingCopy.setAttribute(ILaunchConstants.ATTR_USE_NATIVE_JSON, true);
		workingCopy.setAttribute(ILaunchConstants.ATTR_LAUNCH_PARAMS_JSON,(String)null);
		
		// save the working copy and return
		return workingCopy.doSave();
	}
	
	/**
	 * Returns an array of project objects obtained from a comma-delimited string of project names.
	 * Assumes that all project names in the string are valid.
	 * 
	 * @param projectList
	 * @return Array of projects
	 */
	public static IProject[] getProjectsFromList(String projectList) {
		// Null or empty gives an empty array. Only the whole string is trimmed, so "a, b" yields
		// "a" and " b". split drops trailing empty names, so "a,b," yields two projects.
		if (projectList == null || projectList.length() == 0) return new IProject[0];
		List<IProject> projects = new ArrayList<IProject>();
		String[] projectNames = projectList.trim().split(",");
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		for (String name : projectNames) {
			// getProject returns a handle even for a name with no project behind it; existence is
			// not checked here.
			projects.add(root.getProject(name));
		}
		return projects.toArray(new IProject[projects.size()]);
	}
	
	/**
	 * Get a comma-delimited string of project names obtained from an array of project objects.
	 * 
	 * @param projects
	 * @return String of project names
	 */
	public static String getProjectListFromProjects(IProject[] projects) {
		// Inverse of getProjectsFromList: ["a","b"] becomes "a,b", and an empty array gives "".
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < projects.length; ++i) {
			IProject project = projects[i];
			if (i > 0) builder.append(",");
			builder.append(project.getName());
		}
		return builder.toString();
	}
	
	/**
	 * Returns an array of required projects for the given projects.
	 * 
	 * @param projects
	 * @return
	 */
	public static IProject[] getRequiredProjects(IProject[] projects) {
		// required projects data structures
		Set<IProject> requiredProjects = new HashSet<IProject>();
		
		// keep track of required projects already given
		Set<IProject> requiredProvidedProjects = new HashSet<IProject>();
		
		// keep track of any package project already given
		IProject firstRequiredPackageInfoProject = null;
		
		// build a list of required projects from the given project list
		for (IProject p : projects) {
			// If several given projects have package info, the last one in the array is kept as
			// the package project.
			requiredProvidedProjects.add(p);
			try {
				if (AppUtil.getPackageInfo(p) != null) {
					// need to keep track of this in case we need to 
					// search for other projects with packageinfo
					firstRequiredPackageInfoProject = p;
				}
			} catch (CoreException e) {
				Activator.errorHandler().log(e);
			}
		}

		// data structures for holding project references
		IProject[] allPalmProjects = CorePlugin.getDefault().getPalmProjects();
		// Each project is classified by the first kind found, in the order package info, app,
		// service, account. It therefore lands in at most one of these collections.
		Set<IProject> allPackageInfoProjects = new HashSet<IProject>();
		Map<String, IProject> appProjectsById = new HashMap<String, IProject>();
		Map<String, IProject> serviceProjectsById = new HashMap<String, IProject>();
		Map<String, IProject> accountProjectsByTemplateId = new HashMap<String, IProject>();
		

		// build data structures and set required from user specified projects
		for (IProject p : allPalmProjects) {
			JSONObject obj = null;
			// check for packageinfo
			try {
				obj = AppUtil.getPackageInfo(p);
				if (obj != null) {
					allPackageInfoProjects.add(p);
					// A given project reaches the result only if getPalmProjects returns it and it
					// has one of the four kinds of info. Any other given project is dropped.
					if (requiredProvidedProjects.contains(p)) {
						requiredProjects.add(p);
					}
				}
			} catch (CoreException e) {
				Activator.errorHandler().log(e);
			}

			// A null obj here means there is no package info, or reading it failed, so the next
			// kind is tried.
			if (obj == null) {
				// not a packageinfo project. is it an app?
				try {
					obj = AppUtil.getAppInfo(p);
					if (obj != null) {
						String id = obj.optString(IProjectConstants.APPINFO_JSON_ATTR_ID);
						if (id != null) {
							appProjectsById.put(id, p);
						}
						if (requiredProvidedProjects.contains(p)) {
							requiredProjects.add(p);
						}
					}
				} catch (CoreException e) {
					Activator.errorHandler().log(e);
				}
			}

			if (obj == null) {
				// not a packageinfo or app project. is it a service?
				try {
					obj = AppUtil.getServiceInfo(p);
					if (obj != null) {
						String id = obj.optString(IProjectConstants.SERVICEINFO_JSON_ATTR_ID);
						if (id != null) {
							serviceProjectsById.put(id, p);
						}
						if (requiredProvidedProjects.contains(p)) {
							requiredProjects.add(p);
						}
					}
				} catch (CoreException e) {
					Activator.errorHandler().log(e);
				}
			}
			
			if (obj == null) {
				// not a packageinfo, app, or service project. is it an account?
				try {
					obj = AppUtil.getAccountInfo(p);
					if (obj != null) {
						String templateId = obj.optString(IProjectConstants.ACCOUNTINFO_JSON_ATTR_ID);
						if (templateId != null) {
							accountProjectsByTemplateId.put(templateId, p);
						}
						if (requiredProvidedProjects.contains(p)) {
							requiredProjects.add(p);
						}
					}
				} catch (CoreException e) {
					Activator.errorHandler().log(e);
				}
			}
		}
		
		// look for the packagInfo project if we haven't found it yet
		if (firstRequiredPackageInfoProject == null) {
			// A search among the other projects happens only when no given project has package
			// info. It looks for a package project that references a given one.
			firstRequiredPackageInfoProject = findPackageInfoProject(requiredProvidedProjects, 
					allPackageInfoProjects, 
					appProjectsById, serviceProjectsById, accountProjectsByTemplateId);
		}
		
		// analyze the packageInfo project if we found one and add to required projects
		if (firstRequiredPackageInfoProject != null) {
			// The app, services and accounts that the package project references are added by id.
			// Ids with no matching project are skipped.
			requiredProjects.add(firstRequiredPackageInfoProject);
			try {
				JSONObject packageInfo = AppUtil.getPackageInfo(firstRequiredPackageInfoProject);
				// app
				if (packageInfo != null) {
					String app = packageInfo.optString("app");
					if (app != null) {
						IProject appProject = appProjectsById.get(app);
						if (appProject != null) {
							requiredProjects.add(appProject);
						}
					}
					// services
					JSONArray services = packageInfo.optJSONArray("services");
					if (services != null) {
						for (int i = 0; i < services.length(); ++i) {
							// getString throws on a non-string entry, which ends the walk over the
							// remaining references. The error is logged, and the projects found so
							// far are still returned.
							String service = services.getString(i);
							IProject serviceProject = serviceProjectsById.get(service);
							if (serviceProject != null) {
								requiredProjects.add(serviceProject);
							}
						}
					}
					// accounts
					JSONArray accounts = packageInfo.optJSONArray("accounts");
					if (accounts != null) {
						for (int i = 0; i < accounts.length(); ++i) {
							String account = accounts.getString(i);
							IProject accountProject = accountProjectsByTemplateId.get(account);
							if (accountProject != null) {
								requiredProjects.add(accountProject);
							}
						}
					}
				}					
			} catch (JSONException e) {
				Activator.errorHandler().log(e);
			} catch (CoreException e) {
				Activator.errorHandler().log(e);
			}
		}
		// The order comes from a HashSet and is not stable between calls.
		return requiredProjects.toArray(new IProject[requiredProjects.size()]);
	}
	
	/**
	 * Finds a "packageinfo" project that references one of the projects listed in the required
	 * projects list.
	 * 
	 * @param requiredProjects
	 * @param allPackageInfoProjects
	 * @param appProjectsById
	 * @param serviceProjectsById
	 * @param accountProjectsByTemplateId
	 * @return
	 */
	private static IProject findPackageInfoProject(Set<IProject> requiredProjects, Set<IProject> allPackageInfoProjects, 
			Map<String, IProject> appProjectsById,
			Map<String, IProject> serviceProjectsById,
			Map<String, IProject> accountProjectsByTemplateId) {
		// Returns the first package project, in HashSet order, that references a given project
		// through its app, a service or an account. Package projects that were themselves given
		// are skipped. Returns null if none match.
		IProject firstRequiredPackageInfoProject = null;
		// search for a project with a packageinfo that references one of the given projects
		for (IProject p : allPackageInfoProjects) {
			// check if this packageinfo project is already in the required list
			if (requiredProjects.contains(p)) continue;
			JSONObject packageInfo = null;
			try {
				packageInfo = AppUtil.getPackageInfo(p);
				if (packageInfo != null) {
					// app
					String app = packageInfo.optString("app");
					if (app != null) {
						IProject appProject = appProjectsById.get(app);
						if (appProject != null) {
							if (requiredProjects.contains(appProject)) {
								return p;
							}
						}
					}
					// services
					JSONArray services = packageInfo.optJSONArray("services");
					if (services != null) {
						for (int i = 0; i < services.length(); ++i) {
							String service = services.getString(i);
							IProject serviceProject = serviceProjectsById.get(service);
							if (serviceProject != null) {
								if (requiredProjects.contains(serviceProject)) {
									return p;
								}
							}
						}
					}
					// accounts
					JSONArray accounts = packageInfo.optJSONArray("accounts");
					if (accounts != null) {
						for (int i = 0; i < accounts.length(); ++i) {
							String account = accounts.getString(i);
							IProject accountProject = accountProjectsByTemplateId.get(account);
							if (accountProject != null) {
								if (requiredProjects.contains(accountProject)) {
									return p;
								}
							}
						}
					}
				}					
			} catch (JSONException e) {
				Activator.errorHandler().log(e);
			} catch (CoreException e) {
				Activator.errorHandler().log(e);
			}
		}
		return firstRequiredPackageInfoProject;
	}
	
}
