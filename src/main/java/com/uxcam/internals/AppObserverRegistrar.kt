/*
 * Attaches an AppInBackgroundObserver, built around the given SessionTracker, to the process-wide
 * lifecycle from ProcessLifecycleOwner, and makes sure that attachment runs on the main thread. A
 * caller already on the main looper registers inline and gets any failure rethrown. Any other
 * caller only queues the work on a main-looper Handler, so registration happens later and its
 * failures are logged and dropped inside registerObserverOnHandler. Nothing is stored between
 * calls, so each successful call adds one more observer.
 */
package com.uxcam.internals

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import com.uxcam.ErrorFormatter
import com.uxcam.screenaction.log.Verbose
import com.uxcam.start.AppInBackgroundObserver

/**
 * Internal utility for registering [AppInBackgroundObserver] with [ProcessLifecycleOwner].
 *
 * Handles both the case where initialization occurs on the Main thread (synchronous
 * registration) and the case where it occurs on a background thread (posted to Main handler).
 */
internal object AppObserverRegistrar {
    /**
     * Registers an [AppInBackgroundObserver] with [ProcessLifecycleOwner].
     *
     * Logs warnings if the lifecycle is in [Lifecycle.State.INITIALIZED] state,
     * since ProcessLifecycleOwner may not track background transitions until
     * its state advances to [Lifecycle.State.STARTED].
     *
     * @throws Exception Propagates registration failures after logging them.
     */
    fun registerObserver(sessionRepository: SessionTracker) {
        // The thread name and main-thread flag feed the debug logs and the branch below.
        // Looper.myLooper() returns null on a thread without a looper, and that counts as not
        // main.
        val threadName = Thread.currentThread().name
        val isMainThread = Looper.myLooper() == Looper.getMainLooper()

        Verbose.debugD("ProcessLifecycleInit [OBSERVER_REG] registerObserver() called from thread: $threadName, isMainThread: $isMainThread")

        Verbose.debugD("Attempting to register AppInBackgroundObserver")

        // LifecycleRegistry.addObserver must be called on the main thread, which is why the two
        // branches register in different ways.
        if (isMainThread) {
            try {
                // Already on Main thread - register directly
                Verbose.debugD("ProcessLifecycleInit [OBSERVER_REG] On Main thread, registering observer synchronously")
                val processLifecycleOwner = ProcessLifecycleOwner.get()
                Verbose.debugD("ProcessLifecycleInit [OBSERVER_REG] Got ProcessLifecycleOwner: $processLifecycleOwner")

                val lifecycle = processLifecycleOwner.lifecycle
                Verbose.debugD("ProcessLifecycleInit[OBSERVER_REG] Got lifecycle: $lifecycle, current state: ${lifecycle.currentState}")

                val observer = AppInBackgroundObserver(sessionRepository)
                Verbose.debugD("ProcessLifecycleInit [OBSERVER_REG] Created observer: $observer")

                // addObserver replays lifecycle events up to the current state, so an observer
                // added while the process is already STARTED is brought up to date at once.
                lifecycle.addObserver(observer)
                Verbose.debugD("ProcessLifecycleInit [OBSERVER_REG] ✓ Observer registered successfully (synchronous)")
                Verbose.debugD("AppInBackgroundObserver registered successfully")

                // Log current lifecycle state for debugging
                val currentState = lifecycle.currentState
                // The state is read after registration. INITIALIZED here means no process start
                // has been seen yet, so background transitions may not reach the observer until
                // the state moves on. Only warnings are logged and the observer stays registered.
                if (currentState == Lifecycle.State.INITIALIZED) {
                    Verbose.w("""ProcessLifecycleInit[OBSERVER_REG] ⚠️ WARNING: ProcessLifecycleOwner is in INITIALIZED state!
This means activities haven't triggered lifecycle transitions yet.
ProcessLifecycleOwner will NOT detect background transitions until state >= STARTED.

Possible causes:
1. Observer registered before activities started (normal during early init)
2. Activities started before ProcessLifecycleOwner initialization (race condition)
3. ReportFragment not injected into activities

Impact: ProcessLifecycleOwner.onStop() will NOT be called when app backgrounds.
Solution: ActivityCountingBackgroundObserver should be used as primary mechanism.""")
                    Verbose.debugW("ProcessLifecycleOwner in INITIALIZED state - may not work for background detection")
                } else {
                    Verbose.debugD("ProcessLifecycleInit [OBSERVER_REG] ProcessLifecycleOwner state is $currentState (healthy)")
                    Verbose.debugD("ProcessLifecycleOwner state: $currentState")
                }
            } catch (e: Exception) {
                Verbose.debugE("ProcessLifecycleInit[OBSERVER_REG] ✗ Failed to register observer synchronously $e)")
                Verbose.debugE(
                    ErrorFormatter.format(e, StringBuilder("Failed to register AppInBackgroundObserver: "))
                )
                // Rethrowing after logging lets a caller on the main thread see the registration
                // failure directly.
                throw e
            }
        } else {
            // NOT on Main thread - post to Main handler
            Verbose.debugD("ProcessLifecycleInit[OBSERVER_REG] Not on Main thread, posting registration to Main handler")
            try {
                val handler = Handler(Looper.getMainLooper())
                // The lambda captures sessionRepository and runs on a later pass of the main loop,
                // so this method returns before the observer exists.
                handler.post {
                    registerObserverOnHandler(sessionRepository)
                }
                Verbose.debugD("ProcessLifecycleInit [OBSERVER_REG] Registration posted to Main handler successfully")
            } catch (e: Exception) {
                Verbose.debugE("ProcessLifecycleInit [OBSERVER_REG] ✗ Failed to post registration to Main handler $e")
                Verbose.debugE(
                    ErrorFormatter.format(e, StringBuilder("Failed to post observer registration: "))
                )
                // Only a failure to create the Handler or to post reaches the caller. A failure
                // during the later registration never does.
                throw e
            }
        }
    }

    /**
     * Called by the Handler posted from [registerObserver].
     */
    private fun registerObserverOnHandler(
        sessionRepository: SessionTracker
    ) {
        // Runs on the main thread through the posted Handler, so addObserver is allowed here.
        // Unlike the synchronous path, it skips the INITIALIZED check.
        try {
            Verbose.debugD("ProcessLifecycleInit[OBSERVER_REG] Handler executing on thread: ${Thread.currentThread().name}")
            val processLifecycleOwner = ProcessLifecycleOwner.get()
            val lifecycle = processLifecycleOwner.lifecycle

            val observer = AppInBackgroundObserver(
                sessionRepository
            )

            lifecycle.addObserver(observer)
            Verbose.debugD("ProcessLifecycleInit [OBSERVER_REG] ✓ Observer registered successfully (async via Handler)")
            Verbose.debugD("AppInBackgroundObserver registered successfully (async)")
        } catch (e: Exception) {
            Verbose.debugE("ProcessLifecycleInit [OBSERVER_REG] ✗ Failed to register observer in Handler $e")
            Verbose.debugE(
                ErrorFormatter.format(e, StringBuilder("Failed to register AppInBackgroundObserver (async): "))
            )
            // Failure is logged, not rethrown
        }
    }
}
