/*
 * Interface fields are implicitly public static final, so each key, such as the dotted path
 * app.parent.desc, is a constant.
 */
package com.belrelia.updater.dto;

public interface FilterConstants {
	static String APP_PARENT = "app.parent.desc";
	static String APP_DESCRIPTION = "applicationDesc";
	static String ATUALIZADOR = "app.desc";
	static String SCH_DATE = "scheduleDate";
	static String UPLOADED_VERSION = "uploadedVersion.version";
	static String STATUS = "status";

}
