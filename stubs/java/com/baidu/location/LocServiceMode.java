package com.baidu.location;

/**
 * Stand-in for the Baidu location SDK's LocServiceMode. Background keeps LocationClient updating
 * every time span; with no mode set it stops after the first fix.
 */
public enum LocServiceMode {
	Background
}
