/*
 * Writes periodic checkpoints of the active session recording. start resets the counters and sets
 * up a single-thread scheduler. That scheduler calls runCheckpointTask every two minutes, which in
 * turn calls checkTimeThreshold. A checkpoint is written through the shared RecordingComponents'
 * session recorder only when at least 120000 ms have passed since the last write and the time
 * provider holds buffered events. Each write resets the event count and timestamp, which restarts
 * the two-minute window. running, executor and scheduledTask are plain fields that only start
 * assigns.
 */
package com.uxcam.internals

import com.uxcam.ErrorFormatter
import com.uxcam.screenaction.di.ScreenActionModule
import com.uxcam.screenaction.log.Verbose
import com.uxcam.screenshot.di.ScreenshotModule
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

internal class CheckpointManager {

    /**
     * Reported in the checkpoint log line, then reset to zero on start and after each write.
     */
    private val eventCount = AtomicInteger(0)
    private val lastCheckpointTime = AtomicLong(0)
    private var executor: ScheduledExecutorService? = null
    private var scheduledTask: ScheduledFuture<*>? = null
    /**
     * Makes a second start a no-op and makes checkTimeThreshold return early before start.
     */
    private var running = false

    fun start() {
        if (running) {
            Verbose.debugD("Checkpoint manager already running")
            return
        }

        running = true
        lastCheckpointTime.set(System.currentTimeMillis())
        eventCount.set(0)

        val localExecutor = Executors.newSingleThreadScheduledExecutor()
        executor = localExecutor
        // The first run comes 120000 ms after start and later runs follow every 120000 ms. Because
        // lastCheckpointTime was set just before scheduling, the first tick normally finds the
        // threshold already met.
        scheduledTask = localExecutor.scheduleAtFixedRate({ runCheckpointTask(this) }, 120000L, 120000L, TimeUnit.MILLISECONDS)

        Verbose.debugD("Checkpoint manager started (event threshold: 50, time threshold: 120000ms)")
    }

    fun checkTimeThreshold() {
        if (!running) return

        val currentTime = System.currentTimeMillis()
        val timeSinceLastCheckpoint = currentTime - lastCheckpointTime.get()

        // Example: last checkpoint at t=0 ms. A check at t=119999 ms does nothing, while a check
        // at t=120000 ms goes on to the event test.
        if (timeSinceLastCheckpoint >= 120000L) {
            // Creates and caches the shared RecordingComponents when none exists yet.
            val components =
                RecordingComponents.INSTANCE ?: RecordingComponents(
                    ScreenshotModule.getInstance(),
                    ScreenActionModule.getInstance()
                ).also { RecordingComponents.INSTANCE = it }
            val eventBuffer = components.getTimeProvider()
            val hasEvents = eventBuffer.events.size > 0
            // With no buffered events nothing is written and the timestamp stays old, so every
            // later tick retries until events appear.
            if (hasEvents) {
                Verbose.debugD("Time threshold reached: ${timeSinceLastCheckpoint}ms since last checkpoint")
                writeCheckpoint("time_threshold")
            }
        }
    }

    fun writeCheckpoint(reason: String) {
        try {
            val events = eventCount.get()
            Verbose.debugI("Writing checkpoint (reason: $reason, events: $events)")

            val components =
                RecordingComponents.INSTANCE ?: RecordingComponents(
                    ScreenshotModule.getInstance(),
                    ScreenActionModule.getInstance()
                ).also { RecordingComponents.INSTANCE = it }
            // A null session recorder skips the write, but the counters below are still reset, so
            // the window restarts anyway.
            components.getSessionRecorder()?.writeCheckpoint()

            eventCount.set(0)
            lastCheckpointTime.set(System.currentTimeMillis())

            Verbose.debugD("Checkpoint written successfully")
        } catch (e: Exception) {
            Verbose.debugE(ErrorFormatter.format(e, StringBuilder("Failed to write checkpoint: ")))
        }
    }

    companion object {
        /**
         * Shared manager slot, filled lazily by CheckpointManagerHolder.
         */
        internal val INSTANCE = AtomicReference<CheckpointManager?>()

        /**
         * Catches everything because a ScheduledExecutorService stops running a fixed-rate task
         * once an execution throws.
         */
        fun runCheckpointTask(manager: CheckpointManager) {
            try {
                manager.checkTimeThreshold()
            } catch (e: Exception) {
                Verbose.debugE(ErrorFormatter.format(e, StringBuilder("Error in checkpoint task: ")))
            }
        }
    }
}
