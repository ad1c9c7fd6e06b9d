/*
 * Prefers the current session context's non-empty local id, then the global config id, and returns
 * null when both are missing or empty.
 */
package com.uxcam.internals;

import com.uxcam.datamodel.DataModelConfig;

public abstract class SessionIdGenerator {

    public static String getSessionId() {
        SessionContext s = CurrentSessionHolder.current.get();
        String id = s != null ? s.localSessionId : null;
        if (id != null && !id.isEmpty()) return id;
        id = DataModelConfig.sessionId;
        if (id == null || id.isEmpty()) return null;
        return id;
    }

    /**
     * A null id never matches.
     */
    public static boolean matches(String id, String sessionId) {
        return id != null && id.equals(sessionId);
    }
}
