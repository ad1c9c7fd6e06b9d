package com.uxcam.internals

/**
 * Only a static member exists, so callers use handlePayload without an instance.
 */
internal abstract class JsonPayloadHandler {
    companion object {
        @JvmStatic
        fun handlePayload(jsonPayload: String) {
            // The payload is accepted but not processed
        }
    }
}
