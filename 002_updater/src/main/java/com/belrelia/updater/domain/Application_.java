/*
 * JPA static metamodel for Application, whose typed attribute handles let criteria queries refer
 * to its fields without string names. The persistence provider fills these static fields at
 * startup. The metamodel includes parent and children, which relate Application to itself, and a
 * list of ApplicationId values.
 */
package com.belrelia.updater.domain;

import com.belrelia.updater.api.Version;

import javax.persistence.metamodel.ListAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(Application.class)
public abstract class Application_ extends Pojo_ {
	public static volatile SingularAttribute<Application, Application> parent;
	public static volatile ListAttribute<Application, ApplicationId> aplicacoesSuportadas;
	public static volatile SingularAttribute<Application, String> address;
	public static volatile SingularAttribute<Application, Integer> port;
	public static volatile ListAttribute<Application, Application> children;
	public static volatile SingularAttribute<Application, String> description;
	public static volatile SingularAttribute<Application, Long> uuid;
	public static volatile SingularAttribute<Application, Version> version;
	public static volatile SingularAttribute<Application, String> activated;
}
