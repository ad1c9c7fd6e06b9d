package com.uxcam.internals

import com.uxcam.ErrorFormatter
import com.uxcam.screenaction.log.Verbose
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicReference

/**
 * Manages atomic swapping of PipelineContext instances.
 * 
 */
internal class PipelineContextSwitcher {
    val currentContext = AtomicReference<PipelineContext?>(null)
    /**
     * A single daemon thread closes old contexts in submission order, off the swapping thread,
     * without keeping the process alive.
     */
    val teardownExecutor: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "uxcam-pipeline-teardown").apply {
            isDaemon = true
            priority = Thread.NORM_PRIORITY - 1
        }
    }
    val contextHandle = ReferenceHolder(this)
    
    /**
     * Atomically swaps the pipeline context and closes the old one asynchronously.
     * 
     * The new context becomes immediately available for acquisition. The old context
     * is closed on a background thread.
     * 
     */
    fun swapContext(newContext: PipelineContext) {
        // Atomically swap: new context becomes available immediately
        val oldContext = currentContext.getAndSet(newContext)
        
        // Close old context on the teardown thread
        oldContext?.let { oldCtx ->
            teardownExecutor.submit {
                closeContext(oldCtx)
            }
        }
    }
    
    companion object {
        /**
         * Exceptions are logged here because submit would otherwise keep them in a Future that is
         * never read.
         */
        fun closeContext(oldContext: PipelineContext) {
            try {
                oldContext.close()
            } catch (e: Exception) {
                Verbose.debugE(ErrorFormatter.format(e, StringBuilder("Error closing old pipeline context: ")))
            }
        }
    }
}
