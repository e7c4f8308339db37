/*
 * Declares a single stop operation for components that can be halted.
 */
package com.belrelia.updater;

public interface Stoppable {
	public void stop();
}
