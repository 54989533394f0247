/*
 * Names of the JSON files that AppUtil reads from a Palm project's root, each paired with the key
 * that holds its identifier; only the account template uses "templateId" instead of "id".
 */
package com.belraria.pdt.core.config;

public interface IProjectConstants {

	public static final String APPINFO_JSON = "appinfo.json";
	public static final String APPINFO_JSON_ATTR_ID = "id";

	public static final String FRAMEWORK_CONFIG_JSON = "framework_config.json";

	public static final String PACKAGEINFO_JSON = "packageinfo.json";
	public static final String PACKAGEINFO_JSON_ATTR_ID = "id";

	public static final String SERVICEINFO_JSON = "services.json";
	public static final String SERVICEINFO_JSON_ATTR_ID = "id";

	public static final String ACCOUNTINFO_JSON = "account-template.json";
	public static final String ACCOUNTINFO_JSON_ATTR_ID = "templateId";

}
