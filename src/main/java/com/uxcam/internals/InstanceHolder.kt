/*
 * Creates one ScreenVideoControllerProvider on first use and publishes it through the provider's
 * atomic reference. If another thread's compareAndSet wins the race, that thread's instance is
 * returned instead.
 */
package com.uxcam.internals

internal class InstanceHolder {
    companion object {
        fun getSharedInstance(): ScreenVideoControllerProvider {
            val ref = ScreenVideoControllerProvider.instanceRef

            ref.get()?.let {
                return it
            }

            val instance = ScreenVideoControllerProvider()
            return if (ref.compareAndSet(null, instance)) {
                instance
            } else {
                ref.get()!!
            }
        }
    }
}
