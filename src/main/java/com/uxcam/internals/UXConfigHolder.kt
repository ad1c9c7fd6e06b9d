package com.uxcam.internals

import com.uxcam.datamodel.UXConfig

internal class UXConfigHolder : Cancellable {

    var config: UXConfig? = null
        get() {
            if (field == null) {
                field = UXConfig.Builder("").build()
            }
            return field
        }

    fun setAppKey(key: String) {
        // The getter replaces null with a default config, so this never throws.
        config!!.setAppKey(key)
    }
}
