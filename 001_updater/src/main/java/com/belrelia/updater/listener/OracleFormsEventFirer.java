/*
 * Broadcasts start and end events to the registered OracleFormsListener objects in registration
 * order, from one lazily created shared instance.
 */
package com.belrelia.updater.listener;

import java.util.ArrayList;
import java.util.List;

public class OracleFormsEventFirer {
	private static OracleFormsEventFirer instance = null;
	private List<OracleFormsListener> listeners = new ArrayList<OracleFormsListener>();

	public void addListener(OracleFormsListener toAdd) {
		// Duplicates are not checked; a listener added twice is called twice per event.
		listeners.add(toAdd);
	}

	public void processoFinalizado() {
		for (OracleFormsListener ofl : listeners)
			ofl.finalizadoProcesso();
	}

	public void processoIniciado() {
		for (OracleFormsListener ofl : listeners)
			ofl.iniciadoProcesso();
	}

	private OracleFormsEventFirer() {
		
	}

	public static OracleFormsEventFirer getInstance() {
		if (instance == null) {
			instance = new OracleFormsEventFirer();

		}

		return instance;
	}

}
