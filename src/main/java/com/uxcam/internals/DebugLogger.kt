/*
 * Appends log lines to a file on the IO dispatcher. Under a lock, each write job is chained onto
 * the previous one so that lines land in call order. Lines rejected by the optional level filter
 * are dropped before the lock is taken. The closed flag is read and set under that same lock, so
 * no write can be chained after the job that close hands to JoinAndCancelCoroutine.
 */
package com.uxcam.internals

import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class DebugLogger(
    private val debugLogFile: File,
    private val logLevelFilter: DynamicLogLevelFilter?
) {
    val file: File
        get() = debugLogFile

    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val lock = Any()
    /**
     * Starts as an already completed job, so the first write's join returns at once.
     */
    private var lastJob: Job = Job().apply { complete() }
    private val completedJob = Job().apply { complete() }

    @Volatile
    private var closed = false

    init {
        try {
            debugLogFile.parentFile?.mkdirs()
            // createNewFile leaves an existing file untouched, so earlier lines are kept and new
            // lines are appended after them.
            debugLogFile.createNewFile()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun log(message: String, level: LogLevel) {
        if (logLevelFilter != null && !logLevelFilter.isLoggable(level)) return
        synchronized(lock) {
            if (closed) return
            val prev = lastJob
            // Each write waits for the previous one so lines keep their order
            lastJob = scope.launch {
                try {
                    prev.join()
                } catch (e: Exception) {
                    e.printStackTrace()
                    return@launch
                }
                try {
                    debugLogFile.appendText(message + "\n")
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /** Ends the log: later lines are dropped, queued ones are written, then the scope is cancelled. */
    fun close() {
        val last = synchronized(lock) {
            closed = true
            lastJob
        }
        CoroutineScope(Dispatchers.IO).launch { JoinAndCancelCoroutine(last, this@DebugLogger)() }
    }

}
