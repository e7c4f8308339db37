/*
 * JPA static metamodel for UploadedVersion, used in criteria queries. It declares both a String
 * versionStr and a Version-typed version attribute.
 */
package com.belrelia.updater.domain;

import com.belrelia.updater.api.Version;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(UploadedVersion.class)
public abstract class UploadedVersion_ extends Pojo_ {
	public static volatile SingularAttribute<UploadedVersion, String> versionStr;
	/**
	 * Holds the single-letter SIM_NAO_01 value; writePackage sets it to "N" for new uploads.
	 */
	public static volatile SingularAttribute<UploadedVersion, String> deleted;
	public static volatile SingularAttribute<UploadedVersion, String> description;
	public static volatile SingularAttribute<UploadedVersion, ApplicationId> applicationId;
	public static volatile SingularAttribute<UploadedVersion, Long> uuid;
	public static volatile SingularAttribute<UploadedVersion, Version> version;
}
