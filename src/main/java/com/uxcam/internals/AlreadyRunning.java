/*
 * Singleton start status whose string form names the already-running case.
 */
package com.uxcam.internals;

public final class AlreadyRunning extends StartStatus {
    public static final AlreadyRunning INSTANCE = new AlreadyRunning();

    @Override
    public String toString() {
        return "AlreadyRunning";
    }
}
