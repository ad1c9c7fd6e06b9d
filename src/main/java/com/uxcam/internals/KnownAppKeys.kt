package com.uxcam.internals

import com.uxcam.screenaction.utils.Util

/** The app keys this device verified, oldest first, as AppKeyStorage saved them. */
internal object KnownAppKeys {
    @JvmStatic
    fun load(): MutableList<String> {
        val stored = PreferencesStore(Util.getCurrentApplicationContext()).getString(AppKeyStorage.KEY)
        return if (stored.isNullOrEmpty()) ArrayList() else stored.split(",").toMutableList()
    }
}
