package com.uxcam.datamodel

/** Properties the app sets on the current session. */
class SessionProperties {
    var properties: MutableMap<String, Any?> = HashMap()
}
