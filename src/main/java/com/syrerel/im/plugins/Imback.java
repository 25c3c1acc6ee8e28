/*
 * Callback pair: mBack receives a successful JSON reply, mError a failure.
 */
package com.syrerel.im.plugins;

import org.json.JSONObject;

public abstract interface Imback {
	
	
	public abstract void mBack(JSONObject mResult);
	public abstract void mError(JSONObject mResult);
}
