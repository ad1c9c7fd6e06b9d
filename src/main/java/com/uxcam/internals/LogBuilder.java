/*
 * Collects key-value extras for one log event and sends them to EventLogger with a fixed format,
 * at a level chosen by a numeric status.
 */
package com.uxcam.internals;

import java.util.HashMap;

public final class LogBuilder {

    public String logFormat = "[#status#] #method#";

    public HashMap extras = null;

    public final LogBuilder put(String key, String value) {
        // The map is created on the first put; with no puts, extras stays null when logged.
        if (extras == null) {
            extras = new HashMap();
        }
        extras.put(key, value);
        return this;
    }

    /**
     * Status 1 is info, 2 error, 3 warning and 4 debug; any other value logs nothing.
     */
    public final void log(int status) {
        if (status == 2) {
            EventLogger.logError(logFormat, extras);
        } else if (status == 4) {
            EventLogger.logDebug(logFormat, extras);
        } else if (status == 1) {
            EventLogger.logInfo(logFormat, extras);
        } else if (status == 3) {
            EventLogger.logWarning(logFormat, extras);
        }
    }
}
