package com.uxcam.internals;

import kotlin.coroutines.Continuation;

public abstract class UploadRequestDefaults {

    /**
     * Mask bit 2 replaces crashLog with "", and bit 4 forces uploadFlag to false. The first
     * and fourth arguments are always false and null.
     */
    public static Object requestWithDefaults(
            SessionStopGateway gateway,
            String crashLog,
            boolean uploadFlag,
            Continuation completion,
            int mask
    ) {
        return gateway.request(
                false,
                ((mask & 2) != 0) ? "" : crashLog,
                ((mask & 4) != 0) ? false : uploadFlag,
                null,
                completion
        );
    }
}
