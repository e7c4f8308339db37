/*
 * Scheduling subtype with no fields of its own, marked by discriminator value "R".
 */
package com.belrelia.updater.domain;

import java.io.Serializable;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

@Entity
@DiscriminatorValue("R")
public class Rollback extends Scheduling implements Serializable {

	private static final long serialVersionUID = -5587373068158983631L;

}
