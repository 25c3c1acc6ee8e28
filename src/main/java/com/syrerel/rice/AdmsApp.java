/*
 * Subclasses SacApp without adding members, so it behaves exactly like SacApp.
 */
package com.syrerel.rice;

import com.syrerel.rice.lib.SacApp;

public class AdmsApp extends SacApp {

}
