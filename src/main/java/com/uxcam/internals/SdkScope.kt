package com.uxcam.internals

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** The SDK's own scope for work that outlives its caller, such as a stop started on foreground. */
internal object SdkScope {
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
}
