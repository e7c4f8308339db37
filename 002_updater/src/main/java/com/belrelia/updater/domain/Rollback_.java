package com.belrelia.updater.domain;

import javax.persistence.metamodel.StaticMetamodel;

/**
 * Criteria metamodel for Rollback, which inherits every attribute from Scheduling_.
 */
@StaticMetamodel(Rollback.class)
public abstract class Rollback_ extends Scheduling_ {
}
