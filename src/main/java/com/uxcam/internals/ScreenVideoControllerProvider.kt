package com.uxcam.internals

import com.uxcam.screenaction.log.Verbose
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * Provides access to ScreenVideoController.
 *
 * The controller is created once on a background thread. Callers register callbacks that receive
 * the controller (or null if creation failed) once initialization has completed.
 */
internal class ScreenVideoControllerProvider {
    companion object {
        /** Global instance reference */
        @JvmField
        val instanceRef = AtomicReference<ScreenVideoControllerProvider?>()
    }

    /** Factory function for creating the controller */
    private val controllerFactory: () -> ScreenVideoController? = ScreenVideoControllerFactory.factory

    /** Executor for async initialization */
    private val executorService =
            Executors.newSingleThreadExecutor { runnable ->
                Thread(runnable, "ScreenVideoController-Init").apply {
                    isDaemon = true // Daemon thread: won't prevent JVM exit
                }
            }

    /** Atomic reference to hold the controller instance */
    private val controllerRef = AtomicReference<ScreenVideoController?>(null)

    /** Flag to track initialization status */
    private val initializing = AtomicBoolean(false)

    /** Flag to track if initialization has completed */
    private val initialized = AtomicBoolean(false)

    /** List of callbacks waiting for controller initialization */
    private val pendingCallbacks = mutableListOf<(ScreenVideoController?) -> Unit>()

    private val lock = Any()

    /**
     * Execute a callback when the controller is ready. If already initialized, executes immediately.
     * Otherwise, queues the callback to be executed when initialization completes.
     *
     * @param callback Function to call with the controller instance (or null if not supported)
     */
    fun whenReady(callback: (ScreenVideoController?) -> Unit) {
        // Queue-or-run is decided under the lock, so a callback is either queued before the
        // completed flag is set or sees it set. Only the caller that flips the initializing flag
        // from false to true starts initialization.
        val (startInitialization, ready, controller) =
                synchronized(lock) {
                    if (initialized.get()) {
                        Triple(false, true, controllerRef.get())
                    } else {
                        pendingCallbacks.add(callback)
                        // Start initialization if not already started
                        Triple(initializing.compareAndSet(false, true), false, null)
                    }
                }

        // Not starting means either already initialized or another caller's initialization is in
        // flight and will drain the queued callback.
        if (!startInitialization) {
            // Fast path - if initialized when the lock was held, execute immediately; a queued
            // callback runs only from the queue, even if initialization completed meanwhile.
            if (ready) {
                callback(controller)
            }
            return
        }

        // The executor has one thread, so at most one initialize() runs at a time.
        executorService.submit { initialize() }
    }

    /**
     * Initialize the controller on a background thread
     */
    private fun initialize() {
        try {
            try {
                val controller = controllerFactory()

                // Store the controller
                controllerRef.set(controller)

                // Initialization is marked complete only once no callback is queued, so a callback
                // that finds the controller ready never runs before the queued ones (a stop before
                // its start), and no lock is held while a callback runs.
                while (!synchronized(lock) { pendingCallbacks.isEmpty().also { if (it) initialized.set(true) } }) {
                    // Notify all pending callbacks
                    notifyCallbacks(controller)
                }
            } catch (e: Exception) {
                // The factory threw, so controllerRef stays as it was. Later whenReady calls take
                // the fast path with that value until release().
                reportError("Failed to initialize ScreenVideoController", e)
                // Mark initialized with null controller so pending callbacks are flushed
                initialized.set(true)
                val callbacks: List<(ScreenVideoController?) -> Unit> =
                        synchronized(lock) {
                            // Copy-and-clear under the lock, then invoke outside it, so each
                            // queued callback is taken once.
                            val copy = pendingCallbacks.toList()
                            pendingCallbacks.clear()
                            copy
                        }
                callbacks.forEach { cb ->
                    try {
                        // A throwing callback is reported and the rest still run.
                        cb(null)
                    } catch (e: Exception) {
                        reportError("Error in failure callback", e)
                    }
                }
            }
        } finally {
            // Cleared on success and failure alike. The completed flag then decides whether
            // whenReady queues or runs.
            initializing.set(false)
        }
    }

    /**
     * Helper method to report errors with standardized format
     */
    private fun reportError(reason: String, exception: Exception) {
        // Event name becomes "[ Exception ]". A null exception message appears as the text "null"
        // in the reason.
        EventLogger.logEvent(
                "[ #event# ]".replace("#event#", "Exception"),
                hashMapOf("site_of_error" to "ScreenVideoControllerProvider", "reason" to "$reason: ${exception.message}")
        )
    }

    /**
     * Execute all pending callbacks with the controller instance
     */
    private fun notifyCallbacks(controller: ScreenVideoController?) {
        // Get a copy of callbacks and clear the list
        val callbacksCopy =
                synchronized(lock) {
                    // Taken under the same lock whenReady uses to queue, so no callback is added
                    // after this snapshot and then missed.
                    val copy = pendingCallbacks.toList()
                    pendingCallbacks.clear()
                    copy
                }

        // Notify outside synchronized block to avoid deadlocks
        callbacksCopy.forEach { callback ->
            try {
                callback(controller)
            } catch (e: Exception) {
                reportError("Error in initialization callback", e)
            }
        }
    }

    /**
     * Releases resources held by this provider
     */
    fun release() {
        // Resets all state under the lock, so the next whenReady starts a fresh initialization.
        // Queued callbacks are dropped without being called.
        val controller =
                synchronized(lock) {
                    val current = controllerRef.getAndSet(null)
                    // Reset state
                    initialized.set(false)
                    initializing.set(false)
                    pendingCallbacks.clear()
                    ConfigHolder.current = null
                    current
                }

        // Full cleanup: stop recording and release resources outside the lock
        controller?.let {
            try {
                it.stopRecording()
            } catch (e: Exception) {
                // Ignore
            }
            // Any exception here silently skips the remaining cleanup steps.
            try {
                it.stopRecording()

                // Explicitly release scheduler and encoder if they exist
                it.frameScheduler?.let { scheduler ->
                    try {
                        scheduler.stop()
                    } catch (e: Exception) {
                        Verbose.debugW(
                                "Error stopping scheduler during release",
                                Verbose.LogTag.SCREEN_RECORDING
                        )
                    }
                    // Cleared even when stop() threw.
                    it.frameScheduler = null
                }
                it.encoder?.release()
                it.encoder = null
                it.frameSource = null
                it.encoding = false
            } catch (e: Exception) {
                // Ignore
            }
        }
    }
}
