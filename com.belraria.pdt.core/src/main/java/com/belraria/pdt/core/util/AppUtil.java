/*
 * Reads the JSON configuration files at the root of a Palm project: appinfo.json,
 * framework_config.json, packageinfo.json, services.json and account-template.json. Each reader
 * first checks the Palm nature and returns null for any other project. It also returns null when
 * the file is unreadable or fails to parse, logging the error through the core plug-in's error
 * handler. Four readers load the whole file line by line into a string and parse it with org.json;
 * the framework config reader delegates to JsonUtil. No result is cached, so each call reads from
 * disk again.
 */
package com.belraria.pdt.core.util;

import com.belraria.pdt.core.CorePlugin;
import com.belraria.pdt.core.config.IProjectConstants;
import com.belraria.webos.util.JsonUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * Utility methods relating to Mojo Application configuration and structure.
 */
public class AppUtil {

	/**
	 * Attempt to parse the project root appinfo.json. 
	 * 
	 * @param project
	 * @return the parsed appinfo.json, or null if it cannot be read or parsed
	 */
	@SuppressWarnings("resource")
	public static JSONObject getAppInfo(IProject project) throws CoreException {
		// Checking the nature first also turns away closed or missing projects, because
		// hasPalmNature reports false for them.
		if (!CorePlugin.hasPalmNature(project)) {
			return null;
		}
		File appinfo = project.getLocation().append(IProjectConstants.APPINFO_JSON).toFile();
		
		JSONObject app = null;
		
		// canRead is false both for a missing file and for one without read permission, so either
		// gives a null result without logging.
		if (appinfo.canRead()) {
			// read app info
			BufferedReader br = null;
			try {
				// The reader uses the platform default character set, so any non-ASCII text in the
				// file is decoded with that charset.
				br = new BufferedReader(new InputStreamReader(new FileInputStream(appinfo)));
				StringBuilder sb = new StringBuilder();
				String line = null;
				while ((line = br.readLine()) != null) {
					// readLine drops the line terminators, so the whole file is parsed as a single
					// line of text.
					sb.append(line);
				}
				try {
					app = new JSONObject(sb.toString());
				} catch (JSONException e) {
					// A syntax error leaves the result null; the reader is still closed in the
					// finally block.
					CorePlugin.errorHandler().log(e);
				}
			} catch (FileNotFoundException e) {
				CorePlugin.errorHandler().log(e);
			} catch (IOException e) {
				CorePlugin.errorHandler().log(e);
			} finally {
				if (br != null) {
					try {
						// A failure to close is only logged and does not change a result that has
						// already been parsed.
						br.close();
					} catch (IOException e) {
						CorePlugin.errorHandler().log(e);
					}
				}
			}
		}
	
		return app;
	}
	
	/**
	 * Returns the id from appinfo.json, or null if there is no appinfo.json.
	 * @param project
	 * @return
	 */
	public static String getAppId(IProject project) throws CoreException {
		JSONObject app = getAppInfo(project);
		if (app != null) {
			// optString returns an empty string when the object has no id. So null means there is
			// no readable, parseable appinfo.json, while "" means the file has no id.
			return app.optString(IProjectConstants.APPINFO_JSON_ATTR_ID);
		}
		return null;
	}

	public static JSONObject getFrameworkConfig(IProject project) throws CoreException {
		if (!CorePlugin.hasPalmNature(project)) {
			return null;
		}
		File config = project.getLocation().append(IProjectConstants.FRAMEWORK_CONFIG_JSON).toFile();
		try {
			// An unreadable file falls through to the final return of null without logging
			// anything.
			if (config.canRead()) {
				return JsonUtil.readJSONObject(config);
			}
		} catch (JSONException e) {
			CorePlugin.errorHandler().log(e);
			return null;
		} catch (IOException e) {
			CorePlugin.errorHandler().log(e);
			return null;
		}
		return null;
	}

	public static JSONObject getPackageInfo(IProject project) throws CoreException {
		if (!CorePlugin.hasPalmNature(project)) {
			return null;
		}
		File packageinfo = project.getLocation().append(IProjectConstants.PACKAGEINFO_JSON).toFile();
		
		JSONObject pkgobj = null;
		
		// Follows the same steps as getAppInfo: a missing or unreadable file, a read error or a
		// parse error each give null.
		if (packageinfo.canRead()) {
			// read package info
			BufferedReader br = null;
			try {
				br = new BufferedReader(new InputStreamReader(new FileInputStream(packageinfo)));
				StringBuilder sb = new StringBuilder();
				String line = null;
				while ((line = br.readLine()) != null) {
					sb.append(line);
				}
				try {
					pkgobj = new JSONObject(sb.toString());
				} catch (JSONException e) {
					CorePlugin.errorHandler().log(e);
				}
			} catch (FileNotFoundException e) {
				CorePlugin.errorHandler().log(e);
			} catch (IOException e) {
				CorePlugin.errorHandler().log(e);
			} finally {
				if (br != null) {
					try {
						br.close();
					} catch (IOException e) {
						CorePlugin.errorHandler().log(e);
					}
				}
			}
		}
	
		return pkgobj;
	}

	public static JSONObject getServiceInfo(IProject project) throws CoreException {
		if (!CorePlugin.hasPalmNature(project)) {
			return null;
		}
		File serviceinfo = project.getLocation().append(IProjectConstants.SERVICEINFO_JSON).toFile();
		JSONObject svcobj = null;
		// services.json is read with the same line-joining and parsing steps as appinfo.json.
		if (serviceinfo.canRead()) {
			// read service info
			BufferedReader br = null;
			try {
				br = new BufferedReader(new InputStreamReader(new FileInputStream(serviceinfo)));
				StringBuilder sb = new StringBuilder();
				String line = null;
				while ((line = br.readLine()) != null) {
					sb.append(line);
				}
				try {
					svcobj = new JSONObject(sb.toString());
				} catch (JSONException e) {
					CorePlugin.errorHandler().log(e);
				}
			} catch (FileNotFoundException e) {
				CorePlugin.errorHandler().log(e);
			} catch (IOException e) {
				CorePlugin.errorHandler().log(e);
			} finally {
				if (br != null) {
					try {
						br.close();
					} catch (IOException e) {
						CorePlugin.errorHandler().log(e);
					}
				}
			}
		}
	
		return svcobj;
	}

	public static JSONObject getAccountInfo(IProject project) throws CoreException {
		if (!CorePlugin.hasPalmNature(project)) {
			return null;
		}
		File accountinfo = project.getLocation().append(IProjectConstants.ACCOUNTINFO_JSON).toFile();
		
		JSONObject accobj = null;
		
		// account-template.json is read the same way; its identifier is stored under templateId
		// instead of id.
		if (accountinfo.canRead()) {
			// read account info
			BufferedReader br = null;
			try {
				br = new BufferedReader(new InputStreamReader(new FileInputStream(accountinfo)));
				StringBuilder sb = new StringBuilder();
				String line = null;
				while ((line = br.readLine()) != null) {
					sb.append(line);
				}
				try {
					accobj = new JSONObject(sb.toString());
				} catch (JSONException e) {
					CorePlugin.errorHandler().log(e);
				}
			} catch (FileNotFoundException e) {
				CorePlugin.errorHandler().log(e);
			} catch (IOException e) {
				CorePlugin.errorHandler().log(e);
			} finally {
				if (br != null) {
					try {
						br.close();
					} catch (IOException e) {
						CorePlugin.errorHandler().log(e);
					}
				}
			}
		}
	
		return accobj;
	}

}
