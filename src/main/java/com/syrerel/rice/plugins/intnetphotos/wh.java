/*
 * Holds two public int fields, h and w, with no behavior.
 */
package com.syrerel.rice.plugins.intnetphotos;

class wh {
	public int h;
	public int w;
}
