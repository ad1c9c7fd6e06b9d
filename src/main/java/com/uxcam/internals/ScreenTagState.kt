package com.uxcam.internals

import android.app.Activity
import java.lang.ref.WeakReference

/**
 * ScreenTaggingCoordinator's naming state, keyed by activity identity hash: names left by denied
 * manual or fragment requests, manual names, the last name tagged, and the queue of denied
 * requests waiting for replay.
 */
class ScreenTagState {
    val explicitNames: MutableMap<Int, String> = HashMap()
    val fragmentNames: MutableMap<Int, String> = HashMap()
    val taggedNames: MutableMap<Int, String> = HashMap()
    var lastDecision: ScreenTagDecision? = null
    var resumeElapsedMs = 0L
    val pendingRequests: MutableList<ScreenTagRequest> = ArrayList()
    var pendingTransition: Pair<WeakReference<Activity>?, String?>? = null

    fun enqueue(request: ScreenTagRequest) {
        pendingRequests.add(request)
    }
}
