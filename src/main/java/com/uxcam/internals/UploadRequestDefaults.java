package com.uxcam.internals;

import kotlin.coroutines.Continuation;

public abstract class UploadRequestDefaults {

    /**
     * Mask bit 2 replaces sessionName with "", and bit 4 forces promoteAlways to false. The first
     * and fourth arguments are always false and null.
     */
    public static Object requestWithDefaults(
            SessionStopGateway $this,
            String sessionName,
            boolean promoteAlways,
            Continuation completion,
            int $mask
    ) {
        return $this.request(
                false,
                (($mask & 2) != 0) ? "" : sessionName,
                (($mask & 4) != 0) ? false : promoteAlways,
                null,
                completion
        );
    }
}
