/*
 * Checks whether WorkManager can be used by loading its core classes through reflection and
 * calling WorkManager.getInstance with the context. It caches the answer so later calls return it
 * directly. A missing class, a failed getInstance call or any other exception yields false and
 * logs a warning.
 */
package com.uxcam.internals

import android.content.Context
import com.uxcam.ErrorFormatter
import com.uxcam.screenaction.log.Verbose
import java.lang.reflect.InvocationTargetException

internal object WorkManagerDetector {

    @Volatile
    private var available: Boolean? = null

    fun isWorkManagerAvailable(context: Context): Boolean {
        available?.let { return it }

        val result = try {
            val workManagerClass = Class.forName("androidx.work.WorkManager")
            Class.forName("androidx.work.CoroutineWorker")
            Class.forName("androidx.work.ListenableWorker")
            val getInstance = workManagerClass
                .getMethod("getInstance", Context::class.java)
            // Calling getInstance confirms initialization, and any exception it throws arrives
            // wrapped in InvocationTargetException, which is caught below.
            getInstance.invoke(null, context)
            Verbose.debugD("[DETECTOR] WorkManager is available and initialized")
            true
        } catch (e: ClassNotFoundException) {
            Verbose.debugW("[DETECTOR] WorkManager class not found on classpath")
            false
        } catch (e: NoClassDefFoundError) {
            Verbose.debugW("[DETECTOR] WorkManager not available: ${e.message}")
            false
        } catch (e: InvocationTargetException) {
            Verbose.debugW("[DETECTOR] WorkManager not initialized: ${e.cause?.message ?: e.message}")
            false
        } catch (e: Exception) {
            Verbose.debugW(
                ErrorFormatter.format(e, StringBuilder("[DETECTOR] Unexpected error checking WorkManager: "))
            )
            false
        }

        // Failures are cached too, so after a false result the check is never run again.
        available = result
        return result
    }
}
