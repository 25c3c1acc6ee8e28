package com.baidu.location;

/**
 * Stand-in for the Baidu location SDK's LocationChangedListener: told (on the main looper) that
 * LocationClient has a new fix; the listener then calls getLocation() to have it reported.
 */
public interface LocationChangedListener {
	void onLocationChanged();
}
