package com.uxcam.internals

import com.uxcam.screenaction.log.Verbose

/**
 * Uncaught-exception handler installed when crash handling is on. A crash during a session is
 * written into the session's data through [ThrowableReport] and the session is kept for upload,
 * unless the crash filters of the verified settings drop it; the handler installed before runs
 * afterwards in every case.
 */
class CrashHandler(private val previous: Thread.UncaughtExceptionHandler?) : Thread.UncaughtExceptionHandler {

    override fun uncaughtException(thread: Thread, throwable: Throwable) {
        try {
            if (FlagHolder.enabled) {
                val crashSummary = SessionSummary(0, 0, true, emptySet(), emptySet())
                if (CrashFilterEngineFactory.buildCrashEngine(SessionFilters.filters()).evaluate(crashSummary).passed) {
                    val crashLog = ThrowableReport(throwable).toJson().toString()
                    CoreModuleLocator.getModules().getSessionRecorder().writeCrash(crashLog)
                } else {
                    Verbose.debugI("Crashed session dropped by the crash filters")
                }
            }
        } catch (e: Exception) {
            Verbose.debugE("Failed to record crash: ${e.message}")
        }
        previous?.uncaughtException(thread, throwable)
    }

    companion object {
        private var watchdog: AnrWatchdog? = null

        /**
         * Installs the handler once, in front of the current default handler, and starts the ANR
         * watchdog (a main thread blocked for 5 s) that records into the session.
         */
        @JvmStatic
        @Synchronized
        fun install() {
            val current = Thread.getDefaultUncaughtExceptionHandler()
            if (current !is CrashHandler) {
                Thread.setDefaultUncaughtExceptionHandler(CrashHandler(current))
            }
            if (watchdog == null) {
                watchdog = AnrWatchdog(5000, 5000).apply {
                    listener = AnrSessionWriter()
                    isDaemon = true
                    start()
                }
            }
        }
    }
}
