package com.belrelia.updater.domain;

import javax.persistence.metamodel.StaticMetamodel;

/**
 * Criteria metamodel for Update, which inherits every attribute from Scheduling_.
 */
@StaticMetamodel(Update.class)
public abstract class Update_ extends Scheduling_ {
}
