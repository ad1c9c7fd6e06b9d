/*
 * Singleton start status whose string form names the already-queued case.
 */
package com.uxcam.internals;

public final class AlreadyQueued extends StartStatus {
    public static final AlreadyQueued INSTANCE = new AlreadyQueued();

    @Override
    public String toString() {
        return "AlreadyQueued";
    }
}
