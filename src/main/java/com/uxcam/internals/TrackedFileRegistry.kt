/*
 * Records files by absolute path in two places: a concurrent set of the paths currently tracked,
 * and a copy-on-write list of every path ever tracked. The list keeps first-insertion order and
 * skips repeats.
 */
package com.uxcam.internals

import java.io.File
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class TrackedFileRegistry : Tag {

    private val paths: MutableSet<String> =
        Collections.newSetFromMap(ConcurrentHashMap())

    // Every path ever tracked, in insertion order; untrack does not remove from it.
    private val trackedPaths = CopyOnWriteArrayList<String>()

    fun track(file: File) {
        val p = file.absolutePath
        paths.add(p)
        trackedPaths.addIfAbsent(p)
    }

    fun untrack(file: File) {
        paths.remove(file.absolutePath)
    }

    companion object {
        /**
         * The instance is created on the first read of value, synchronized by default.
         */
        @JvmField
        val lazyInstance: Lazy<TrackedFileRegistry> = lazy { TrackedFileRegistry() }
    }
}
