/*
 * Holds the keys under which launch configurations store their settings and the launch stores its
 * session id, plus the debug model id and the launch configuration type id.
 */
package com.belraria.pdt.debug.core.launch;

public interface ILaunchConstants {

	/**
	 * A list string parsed by LaunchUtil.getProjectsFromList; it is required when copy projects is
	 * true.
	 */
	public static final String ATTR_PROJECT_LIST = "com.belraria.pdt.debug.core.launch.projectList";
	
	public static final String ATTR_APP_ID = "com.belraria.pdt.debug.core.launch.appId";
	
	public static final String ATTR_COPY_PROJECTS = "com.belraria.pdt.debug.core.launch.copyProjects";
	
	public static final String ATTR_INSPECTABLE = "com.belraria.pdt.debug.core.launch.inspectable";
	
	public static final String ATTR_USE_DEFAULT_DEVICE = "com.belraria.pdt.debug.core.launch.useDefaultDevice";
	
	public static final String ATTR_DEVICE_NAME = "com.belraria.pdt.debug.core.launch.deviceName";
	
	/**
	 * The frameworkConfig keys become fields of the "mojoConfig" launch parameter.
	 */
	public static final String ATTR_LOG_LEVEL = "com.belraria.pdt.debug.core.launch.frameworkConfig.logLevel";
	
	public static final String ATTR_LOG_EVENTS = "com.belraria.pdt.debug.core.launch.frameworkConfig.logEvents";
	
	public static final String ATTR_DEBUGGING_ENABLED = "com.belraria.pdt.debug.core.launch.frameworkConfig.debuggingEnabled";
	
	public static final String ATTR_TIMING_ENABLED = "com.belraria.pdt.debug.core.launch.frameworkConfig.timingEnabled";
	
	public static final String ATTR_ESCAPE_HTML = "com.belraria.pdt.debug.core.launch.frameworkConfig.escapeHtml";
	
	public static final String ATTR_USE_NATIVE_JSON = "com.belraria.pdt.debug.core.launch.frameworkConfig.useNativeJson";
	
	/**
	 * JSON text merged into the launch parameters.
	 */
	public static final String ATTR_LAUNCH_PARAMS_JSON = "com.belraria.pdt.debug.core.launch.jsonParams";
	
	/**
	 * Breakpoints fetched under this id are all cast to JSBreakpoint in SourceUtil.
	 */
	public static final String DEBUG_MODEL_ID = "com.belraria.pdt.debug.core.model";
	
	public static final String PALM_LAUNCH_CONFIGURATION_TYPE = "com.belraria.pdt.debug.core.launch.basicLaunch";
	
	/**
	 * Set on the ILaunch to the debug session's id.
	 */
	public static final String SESSION_ID = "com.belraria.pdt.debug.core.launch.sessionId";
}
