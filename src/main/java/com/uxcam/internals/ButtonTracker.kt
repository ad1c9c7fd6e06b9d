package com.uxcam.internals

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.core.content.ContextCompat
import com.uxcam.screenaction.tracker.ScreenActionTracker

/**
 * Tracks the system buttons that leave the screen without a key event reaching the window (home,
 * recent apps): like a back press, they make the scanned views of the screen stale.
 */
internal object ButtonTracker {
    private var registered = false

    @JvmStatic
    @Synchronized
    fun initialize(context: Context) {
        if (registered) return
        ContextCompat.registerReceiver(context.applicationContext, object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val reason = intent.getStringExtra("reason")
                if (reason == "homekey" || reason == "recentapps") {
                    ScreenActionTracker.resetCounter()
                }
            }
        }, IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS), ContextCompat.RECEIVER_EXPORTED)
        registered = true
    }
}
