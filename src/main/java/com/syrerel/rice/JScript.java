/*
 * Exposes SacJscript in this package, passing only the Context to its constructor.
 */
package com.syrerel.rice;

import android.content.Context;

import com.syrerel.rice.lib.SacJscript;

public class JScript extends SacJscript {
	public JScript(Context context) {
		super(context);
	}
}
