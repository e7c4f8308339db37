/*
 * Callback contract told through an UpdateEvent or a RollbackEvent when either operation is ready.
 */
package com.belrelia.updater.api;

import java.util.EventListener;

public interface ApplicationUpdaterListener extends EventListener {


	void updateReady( UpdateEvent updateEvent );

	void rollbackReady( RollbackEvent rollbackEvent );
}
