/*
 * JPA static metamodel for ApplicationId: typed handles for vendor, id and uuid, filled in by the
 * persistence provider for criteria queries.
 */
package com.belrelia.updater.domain;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(ApplicationId.class)
public abstract class ApplicationId_ extends Pojo_ {
	public static volatile SingularAttribute<ApplicationId, String> vendor;
	public static volatile SingularAttribute<ApplicationId, String> id;
	public static volatile SingularAttribute<ApplicationId, Long> uuid;
}
