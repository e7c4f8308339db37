/*
 * Holds the vendor and id pair that identifies an updatable application. It works as a hash key
 * because equals and hashCode read only those two fields, and a null field counts as a value of
 * its own.
 */
package com.belrelia.updater.api;

import java.io.Serializable;

/**
 * Aplicação atualizável, identificada pela empresa ('vendor') e pelo id. Igualdade por vendor e id
 * (chave do mapa de listeners do serviço).
 */
public class Application implements Serializable {

	private static final long serialVersionUID = -4179625540315064216L;

	private String vendor;

	private String id;

	/**
	 * Leaves both fields null; two such instances are equal to each other.
	 */
	public Application() {
	}

	public Application(String vendor, String id) {
		this.vendor = vendor;
		this.id = id;
	}

	public String getVendor() {
		return vendor;
	}

	public void setVendor(String vendor) {
		this.vendor = vendor;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Mixes id first, then vendor; with both null the result is 31 * (31 * 1 + 0) + 0 = 961.
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		result = prime * result + ((vendor == null) ? 0 : vendor.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// Comparing getClass rather than using instanceof means an ApplicationVersion is never
		// equal to a plain Application with the same vendor and id.
		if (obj == null || getClass() != obj.getClass())
			return false;
		Application other = (Application) obj;
		return equalsText(vendor, other.vendor) && equalsText(id, other.id);
	}

	/**
	 * Null-safe comparison that ApplicationVersion also reuses for its version field.
	 */
	protected static boolean equalsText(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public String toString() {
		return "Application [vendor=" + vendor + ", id=" + id + "]";
	}
}
