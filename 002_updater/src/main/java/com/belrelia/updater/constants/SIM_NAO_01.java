/*
 * A two-valued flag stored as "S" or "N"; writePackage stores NAO's value as deleted.
 */
package com.belrelia.updater.constants;

public enum SIM_NAO_01 {

	SIM("S"), NAO("N");

	private String value;

	SIM_NAO_01(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

}
