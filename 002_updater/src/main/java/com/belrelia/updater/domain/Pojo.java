package com.belrelia.updater.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

import javax.persistence.MappedSuperclass;

/**
 * Base of the entities: each subclass maps its own uuid. The ignored properties are the ones a
 * Hibernate proxy adds, so a proxied entity still serializes to JSON.
 */
@MappedSuperclass
@JsonIgnoreProperties({ "hibernateLazyInitializer", "handler" })
public abstract class Pojo implements IPojo, Serializable {

	private static final long serialVersionUID = -2360146498123540918L;

}
