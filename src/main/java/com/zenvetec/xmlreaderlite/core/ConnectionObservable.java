/*
 * Lets listeners register with, and unregister from, a connection that reports results to them.
 */
package com.zenvetec.xmlreaderlite.core;

public interface ConnectionObservable {
	public void removeListener(ConnectionListener toRemove);

	public void addListener(ConnectionListener toAdd);
}
