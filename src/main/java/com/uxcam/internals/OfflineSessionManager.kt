package com.uxcam.internals

/**
 * Counts the sessions recorded offline that still wait for their verification
 * (current_offline_session_count); the cleaner counts one down when such a session is uploaded.
 */
internal class OfflineSessionManager(val counterStore: PreferencesStore) {
    fun increment() {
        counterStore.putInt(KEY, counterStore.getInt(KEY) + 1)
    }

    private companion object {
        const val KEY = "current_offline_session_count"
    }
}
