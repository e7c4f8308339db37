package com.belrelia.updater.domain;

import javax.persistence.metamodel.StaticMetamodel;

/**
 * Criteria metamodel for Cancel, which inherits every attribute from Scheduling_.
 */
@StaticMetamodel(Cancel.class)
public abstract class Cancel_ extends Scheduling_ {
}
