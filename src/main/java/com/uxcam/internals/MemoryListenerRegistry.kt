/*
 * Returns the shared MemoryTrimListener, creating it and registering it with the Application only
 * the first time.
 */
package com.uxcam.internals

import android.app.Application

internal object MemoryListenerRegistry {
    fun getMemoryListener(app: Application): MemoryTrimListener {
        return MemoryTrimListener.instance ?: MemoryTrimListener().also {
            MemoryTrimListener.instance = it
            app.registerComponentCallbacks(it)
        }
    }
}
