package com.zentevo.orb;

/**
 * Implemented by a remote object that wants to know when a client pings it (method 999), so it
 * can record the client's last sign of life.
 */
public interface ALive {

	/**
	 * Called by the skeleton each time a client pings the object.
	 */
	void alive();
}
