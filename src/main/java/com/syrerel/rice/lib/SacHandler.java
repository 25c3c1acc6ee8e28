/*
 * Declares one callback that receives a message string with an integer type.
 */
package com.syrerel.rice.lib;

public interface SacHandler {
	public void sendMessage(int iType, String message);
}
