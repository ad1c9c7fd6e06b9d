/*
 * Field-less StopStatus subtype, shared through INSTANCE, whose toString returns AlreadyStopping.
 */
package com.uxcam.internals;

public final class AlreadyStoppingStatus extends StopStatus {
    public static final AlreadyStoppingStatus INSTANCE = new AlreadyStoppingStatus();

    @Override
    public String toString() {
        return "AlreadyStopping";
    }
}
