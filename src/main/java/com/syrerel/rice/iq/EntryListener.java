/*
 * Declares a single callback that receives an Entry to handle.
 */
package com.syrerel.rice.iq;

public interface EntryListener {
	public abstract void parse(Entry entry);
}
