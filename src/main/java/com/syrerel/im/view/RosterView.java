/*
 * Declares an activity with no behaviour beyond the Activity defaults.
 */
package com.syrerel.im.view;

import android.app.Activity;

public class RosterView extends Activity{
}
