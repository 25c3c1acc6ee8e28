/*
 * Holder for a single separator string, empty by default.
 */
package com.syrerel.im.plugins;

public class SamContactSeparate
{
	public String separate = "";
	public SamContactSeparate()
	{
		super();
	}
}
