/*
 * Stand-in for the Baidu location SDK's BDLocationListener: receives the position found by LocationClient.
 * Written for this project; only the members the app uses.
 */
package com.baidu.location;

public interface BDLocationListener {

	/**
	 * Called on the main thread with the position, or null when none is known.
	 */
	void onReceiveLocation(BDLocation location);
}
