/*
 * Holds a replaceable UXConfig; setAppKey writes into whichever config is current.
 */
package com.uxcam.internals

import com.uxcam.datamodel.UXConfig

class UXConfigHolder : Cancellable {

    var config: UXConfig = UXConfig.Builder("").build()

    fun setAppKey(key: String?) {
        config.setAppKey(key)
    }
}
