/*
 * Declares a listener that reports an id and receives responses as plain Object values.
 */
package com.belmemex.services.cud;

	public interface ICudUIListener {

		public String getListenerId();
		public void handleCUDResponse( Object response );

	}
