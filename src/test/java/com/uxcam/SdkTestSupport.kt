package com.uxcam

import android.app.Application
import android.os.Looper
import com.uxcam.datamodel.DataModelConfig
import com.uxcam.internals.CallbackHolder
import com.uxcam.internals.CoreModuleLocator
import com.uxcam.internals.CrashHandler
import com.uxcam.internals.CurrentSessionHolder
import com.uxcam.internals.FlagHolder
import com.uxcam.internals.ForegroundStateTracker
import com.uxcam.internals.RecorderState
import com.uxcam.internals.RecordingComponents
import com.uxcam.screenaction.utils.Util
import events.theconqueror.HostProcess
import java.lang.ref.WeakReference
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.runBlocking
import java.time.Duration
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/** The SDK keeps its parts in process-wide singletons: each test starts from a fresh process state. */
internal object SdkTestSupport {
    fun resetSdk(app: Application) {
        // The last session's tick ends with its process: left running, it would build and tick
        // the next test's parts while that test builds them too.
        runBlocking { RecordingComponents.INSTANCE?.tickJobLazy?.value?.job?.cancelAndJoin() }
        RecordingComponents.INSTANCE = null
        CurrentSessionHolder.current.set(null)
        CallbackHolder.callback = null
        FlagHolder.enabled = false
        DataModelConfig.optOutRequest = -1
        ForegroundStateTracker.registered = false
        ForegroundStateTracker.backgroundDetectionReady = false
        ForegroundStateTracker.activeCount.set(0)
        ForegroundStateTracker.listeners.clear()
        Util::class.java.getDeclaredField("currentActivity").apply { isAccessible = true }.set(null, WeakReference(null))
        // Nor an ANR watchdog: the last one's ping may have gone with the main looper's reset.
        CrashHandler::class.java.getDeclaredField("watchdog").apply { isAccessible = true }.run { (get(null) as Thread?)?.interrupt(); set(null, null) }
        Util.setCurrentContext(app)
        HostProcess.createProviders()
    }

    fun lifecycleState(): RecorderState = CoreModuleLocator.getModules().getSdkStarter().lifecycleManager.state.value

    /**
     * Runs the main looper, its clock going on as time passes, until the condition holds (30 s at
     * most: a stop waits for the video encoder).
     */
    fun await(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (condition()) return
            Thread.sleep(20)
        }
        fail("Timed out waiting for $what; lifecycle state ${lifecycleState()}")
    }
}
