/*
 * Update notification whose event source is the version being installed.
 */
package com.belrelia.updater.api;

public class UpdateEvent extends ApplicationUpdaterEvent {

	private static final long serialVersionUID = 7852319697231404738L;

	
	public UpdateEvent (ApplicationVersion updateVersion) {
		super(updateVersion);
	}


	public ApplicationVersion getUpdateVersion() {
		// The constructor stores an ApplicationVersion as the source, which is why this cast
		// holds.
		return (ApplicationVersion) source;
	}

	
	public String toString() {

		return "UpdateEvent [version=" + getUpdateVersion() + "]";
		
	}
	
}
