/*
 * Field-less StopStatus subtype, shared through INSTANCE, whose toString returns NotRunning.
 */
package com.uxcam.internals;

public final class NotRunningStatus extends StopStatus {
    public static final NotRunningStatus INSTANCE = new NotRunningStatus();

    @Override
    public String toString() {
        return "NotRunning";
    }
}
