/*
 * Scheduling subtype with no fields of its own, marked by discriminator value "U".
 */
package com.belrelia.updater.domain;

import java.io.Serializable;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

@Entity
@DiscriminatorValue("U")
public class Update extends Scheduling implements Serializable {

	private static final long serialVersionUID = 8475854921963036329L;

}
