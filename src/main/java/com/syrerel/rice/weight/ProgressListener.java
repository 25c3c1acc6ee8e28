/*
 * Callback SacProgress and SacProgressBar fire once the user confirms interrupting them.
 */
package com.syrerel.rice.weight;

public interface ProgressListener {
    public void Cancel();
}
