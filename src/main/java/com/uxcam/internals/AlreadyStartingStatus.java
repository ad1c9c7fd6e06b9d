/*
 * Field-less StartStatus subtype, shared through INSTANCE, whose toString returns AlreadyStarting.
 */
package com.uxcam.internals;

public final class AlreadyStartingStatus extends StartStatus {
    public static final AlreadyStartingStatus INSTANCE = new AlreadyStartingStatus();

    @Override
    public String toString() {
        return "AlreadyStarting";
    }
}
