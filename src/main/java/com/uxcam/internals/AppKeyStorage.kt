package com.uxcam.internals

import com.uxcam.screenaction.utils.Util

/** Persists the app keys this device verified, as one comma-joined string (read by KnownAppKeys). */
internal object AppKeyStorage {
    const val KEY = "known_app_keys"

    @JvmStatic
    fun saveAppKey(appKeys: String) {
        PreferencesStore(Util.getCurrentApplicationContext()).putString(KEY, appKeys)
    }
}
