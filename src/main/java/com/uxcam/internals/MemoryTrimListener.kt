/*
 * Reacts to system memory callbacks by releasing the resource pool of each registered
 * ResourcePoolMemoryController. The single listener is kept in the companion's instance field, and
 * controllers join by being added to pools. onLowMemory and five trim levels log a message and
 * release each pool in turn; a failed release is logged and the loop goes on to the next pool.
 */
package com.uxcam.internals

import android.content.ComponentCallbacks2
import android.content.res.Configuration
import java.util.concurrent.CopyOnWriteArrayList

internal class MemoryTrimListener : ComponentCallbacks2 {
    /**
     * Copy-on-write, so pools can be added while a callback is iterating.
     */
    val pools = CopyOnWriteArrayList<ResourcePoolMemoryController>()
    companion object { @Volatile var instance: MemoryTrimListener? = null }

    override fun onConfigurationChanged(newConfig: Configuration) {}
    override fun onLowMemory() {
        for (pool in pools) {
            ResourcePoolMemoryController.reportError("Releasing pooled resources due to low memory")
            try { pool.resourcePoolManager.release() } catch (e: Exception) { ResourcePoolMemoryController.reportError("Resource pool release failed: ${e.message}") }
        }
    }
    override fun onTrimMemory(level: Int) {
        for (pool in pools) {
            // Treat RUNNING_LOW/RUNNING_CRITICAL/BACKGROUND/MODERATE/COMPLETE as triggers
            if (level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW ||
                level == ComponentCallbacks2.TRIM_MEMORY_BACKGROUND ||
                level == ComponentCallbacks2.TRIM_MEMORY_MODERATE ||
                level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL ||
                level == ComponentCallbacks2.TRIM_MEMORY_COMPLETE
            ) {
                ResourcePoolMemoryController.reportError("Releasing pooled resources due to trim level=$level")
                try { pool.resourcePoolManager.release() } catch (e: Exception) { ResourcePoolMemoryController.reportError("Resource pool release failed: ${e.message}") }
            }
        }
    }
}
