/*
 * Base event whose source holds the payload, which subclasses cast back to their own type.
 */
package com.belrelia.updater.api;

import java.util.EventObject;

public abstract class ApplicationUpdaterEvent extends EventObject {

	private static final long serialVersionUID = -7024086069111879406L;

	public ApplicationUpdaterEvent(Object source) {
		super(source);
	}

}
