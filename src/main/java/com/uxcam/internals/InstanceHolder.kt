package com.uxcam.internals

internal class InstanceHolder {
    companion object {
        fun getSharedInstance(): ScreenVideoControllerSingleton {
            val ref = ScreenVideoControllerSingleton.instanceRef

            ref.get()?.let {
                return it
            }

            val instance = ScreenVideoControllerSingleton()
            // Racing callers may each construct an instance, but compareAndSet lets one win and
            // all return it.
            return if (ref.compareAndSet(null, instance)) {
                instance
            } else {
                ref.get()!!
            }
        }
    }
}
