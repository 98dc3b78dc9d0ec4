/*
 * Callbacks a connection uses to report success, failure or progress, passing itself as the
 * source.
 */
package com.zenvetec.xmlreaderlite.core;

public interface ConnectionListener {
	public void requestSuccessfull(String response, ConnectionObservable connection);

	public void requestFailed(String message, ConnectionObservable connection);
	
	public void progressUpdate(Integer ... progress);
}
