/*
 * Base metamodel for Pojo, with no attributes declared here.
 */
package com.belrelia.updater.domain;

import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(Pojo.class)
public abstract class Pojo_ {

}
