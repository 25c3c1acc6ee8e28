package com.baidu.location;

/**
 * Stand-in for the Baidu location SDK's ReceiveListener: receives, on the main looper, the JSON
 * text LocationClient.getLocation() makes of the latest fix.
 */
public interface ReceiveListener {
	void onReceive(String result);
}
