/*
 * Rollback notification whose event source is the version to roll back to.
 */
package com.belrelia.updater.api;

public class RollbackEvent extends ApplicationUpdaterEvent {

	private static final long serialVersionUID = 7852319697231404738L;

	
	public RollbackEvent (ApplicationVersion rollbackVersion) {
		super(rollbackVersion);
	}


	public ApplicationVersion getRollbackVersion() {
		// The constructor stores an ApplicationVersion as the source, which is why this cast
		// holds.
		return (ApplicationVersion) source;
	}

	
	public String toString() {

		return "RollbackEvent [version=" + getRollbackVersion() + "]";
		
	}
	
}
