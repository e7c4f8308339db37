/*
 * JPA entity in APPLICATION_ID naming a product by vendor and id, with a sequence-generated uuid;
 * Application links the products a node supports to these rows through its join table.
 */
package com.belrelia.updater.domain;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

/**
 * Produto (vendor + id) de um pacote de atualização.
 */
@Entity
@Table(name = "APPLICATION_ID")
public class ApplicationId extends Pojo {

	private static final long serialVersionUID = 3934128372166203385L;

	/**
	 * With allocationSize 1, each new row takes its uuid from one call to SEQ_APPLICATION_ID.
	 */
	@Id
	@SequenceGenerator(name = "SEQ_APPLICATION_ID", sequenceName = "SEQ_APPLICATION_ID", allocationSize = 1)
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "SEQ_APPLICATION_ID")
	private Long uuid;

	private String id;

	private String vendor;

	public ApplicationId() {
	}

	@Override
	public Long getUuid() {
		return uuid;
	}

	@Override
	public void setUuid(Long uuid) {
		this.uuid = uuid;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getVendor() {
		return vendor;
	}

	public void setVendor(String vendor) {
		this.vendor = vendor;
	}

}
