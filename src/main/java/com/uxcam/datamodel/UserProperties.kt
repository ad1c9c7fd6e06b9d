package com.uxcam.datamodel

/** The app's user: its id and the properties set on it. */
class UserProperties {
    var id: String? = null
    val properties: MutableMap<String, Any?> = HashMap()
}
