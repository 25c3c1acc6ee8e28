/*
 * Callbacks SacDialog fires after its OK or cancel button dismisses it.
 */
package com.syrerel.rice.weight;

public interface DialogListener {

	public void Confirm();

	public void Cancel();

}
