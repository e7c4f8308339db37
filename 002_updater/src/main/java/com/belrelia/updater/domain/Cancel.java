/*
 * Scheduling subtype with no fields of its own, marked by discriminator value "C".
 */
package com.belrelia.updater.domain;

import java.io.Serializable;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

@Entity
@DiscriminatorValue("C")
public class Cancel extends Scheduling implements Serializable {

	private static final long serialVersionUID = 1164555141028940462L;

}
