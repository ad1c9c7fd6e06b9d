/*
 * Lazily creates the shared CheckpointManager. compareAndSet makes racing callers agree on one
 * instance, and a losing caller's spare instance is dropped.
 */
package com.uxcam.internals

internal object CheckpointManagerHolder {
    internal fun getInstance(): CheckpointManager {
        val ref = CheckpointManager.INSTANCE
        return ref.get() ?: CheckpointManager().let { manager ->
            if (ref.compareAndSet(null, manager)) manager else ref.get()!!
        }
    }
}
