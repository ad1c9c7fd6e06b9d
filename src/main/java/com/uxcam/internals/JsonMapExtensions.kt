/*
 * Copies each map entry into this JSONObject, casting keys to String.
 */
package com.uxcam.internals

import org.json.JSONObject

internal fun JSONObject.putAll(map: Map<*, *>) {
    for ((key, value) in map) {
        put(key as String, value)
    }
}
