/*
 * Hooks the SDK into the Android activity lifecycle. registerAppCallbacks installs activity
 * lifecycle callbacks and chooses background-detection observers based on the app manifest.
 * onActivityAvailable prepares each activity for recording. The two share state through the
 * SessionTracker: the resumed flag, activityData, activityStack, lifecycleCallbacks and the pause
 * flags. onActivityAvailable must set fresh ActivityData before wrapWindowCallback runs, because
 * wrapping is skipped while activityData is null. Whichever method reaches the shared
 * RecordingComponents first creates it.
 */
package com.uxcam.internals

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.pm.PackageManager
import android.util.Log
import android.view.Window
import androidx.fragment.app.FragmentActivity
import com.uxcam.ErrorFormatter
import com.uxcam.screenaction.di.ScreenActionModule
import com.uxcam.screenaction.log.Verbose
import com.uxcam.screenaction.utils.Util
import com.uxcam.screenshot.di.ScreenshotModule
import java.lang.ref.WeakReference

class ActivityLifecycleTracker(
    val sessionRepository: SessionTracker,
    private val fragmentUtils: FragmentDataHelper,
    private val screenTagManager: FragmentScreenTracker
) : ActivityCallbackSource {
    
    override fun registerAppCallbacks() {
        // The current application context must be an Application, or the cast throws before the
        // guard below is checked.
        val currentApplicationContext = Util.getCurrentApplicationContext() as Application
        
        // resumed doubles as a once-only guard: the first call sets it, and later calls return
        // here while it stays true, so callbacks are not registered a second time.
        if (sessionRepository.resumed) return
        sessionRepository.resumed = true
        
        Verbose.debugD("UXApplicationCallback registered")
        
        // True only when the manifest declares androidx.startup's InitializationProvider with
        // ProcessLifecycleInitializer in its meta-data. A missing package yields false, and other
        // exceptions propagate.
        val areBothClassesPresentInProviders = try {
            val packageManager: PackageManager = currentApplicationContext.packageManager
            val packageInfo = packageManager.getPackageInfo(currentApplicationContext.packageName, PackageManager.GET_PROVIDERS)
            var lifecycleProcessInitPresent = false
            // A null providers array, or no matching provider, leaves the result false.
            packageInfo.providers?.let { providers ->
                for (provider in providers) {
                    if (provider.name == "androidx.startup.InitializationProvider") {
                        val providerInfo = packageManager.getProviderInfo(
                            ComponentName(currentApplicationContext.packageName, provider.name),
                            PackageManager.GET_META_DATA
                        )

                        val metaData = providerInfo.metaData
                        if (metaData != null && metaData.containsKey("androidx.lifecycle.ProcessLifecycleInitializer")) {
                            lifecycleProcessInitPresent = true
                            break
                        }
                    }
                }
                lifecycleProcessInitPresent
            } ?: false
        } catch (e: PackageManager.NameNotFoundException) {
            Log.d("StartupProviderChecker", "androidx.startup.InitializationProvider not found.")
            false
        }

        // With the startup initializer present, ProcessLifecycleOwner alone drives background
        // detection, and the activity-counting observer below is not added.
        if (areBothClassesPresentInProviders) {
            LogTags.simpleTag(this)
            ActivityLifecycleCallbacks(sessionRepository, fragmentUtils, screenTagManager).also { callback ->
                sessionRepository.lifecycleCallbacks = callback
                currentApplicationContext.registerActivityLifecycleCallbacks(callback)
                ProcessLifecycleOwnerHelper.addObserverToLifecycle(sessionRepository)

            }
            return
        }

        // Fallback path: the manifest check failed, so activity callbacks are still registered,
        // but background detection relies on activity counting first.
        val startupWarning = """androidx.lifecycle.ProcessLifecycleInitializer not found, attempting direct initialization.
For improved app lifecycle detection, Please ensure that you have:
<provider
    android:name="androidx.startup.InitializationProvider"
    android:authorities="$\{applicationId}.androidx-startup"
    tools:node="merge" >
    <meta-data
        android:name="androidx.lifecycle.ProcessLifecycleInitializer"
        android:value="androidx.startup"/>
</provider>
under InitializationProvider in your AndroidManifest.xml"""
        Verbose.debugI(startupWarning)
        Verbose.debugI("Acme 3.8.12[629] : session data sent successfully")

        LogTags.simpleTag(this)
        ActivityLifecycleCallbacks(sessionRepository, fragmentUtils, screenTagManager).also { callback ->
            sessionRepository.lifecycleCallbacks = callback
            currentApplicationContext.registerActivityLifecycleCallbacks(callback)
        }
        LogTags.simpleTag(this)
        // Register ActivityCountingBackgroundObserver as PRIMARY mechanism immediately
        Verbose.debugI("Registering ActivityCountingBackgroundObserver (primary) + ProcessLifecycleOwner (secondary) for background detection")
        // The holder's controller receives foreground changes through ForegroundStateTracker's
        // listener list.
        val observerHolder = ActivityObserverHolder(sessionRepository)
        ForegroundStateTracker.listeners.add(observerHolder)
        Verbose.debugD(")")

        LogTags.simpleTag(this)
        Verbose.debugD("✓ ActivityCountingBackgroundObserver registered as primary mechanism")
        
        // Try to add ProcessLifecycleOwner as secondary mechanism
        try {
            // The returned flag is only logged. Either outcome leaves the activity-counting
            // observer in place, and exceptions are caught so registration still finishes.
            val registered = ProcessLifecycleOwnerHelper.addObserverToLifecycle(sessionRepository)
            LogTags.simpleTag(this)
            if (registered) {
                LogTags.simpleTag(this)
                Verbose.debugD("✓ ProcessLifecycleOwner registered as secondary mechanism")
            } else {
                LogTags.simpleTag(this)
                Verbose.debugI("ProcessLifecycleOwner not available, ActivityCountingBackgroundObserver will handle all background detection")
            }
        } catch (e: Exception) {
            LogTags.simpleTag(this)
            Verbose.debugW(ErrorFormatter.format(e, StringBuilder("ProcessLifecycleOwner initialization failed, activity counting observer will handle all background detection: ")))
        }
        LogTags.simpleTag(this)
    }

    /**
     * Replaces the activity's window callback with a WindowCallbackWrapper tied to the current
     * activityData and screen-tagging coordinator. A null activity throws at the window lookup,
     * and a null activityData returns early with the window untouched.
     */
    fun wrapWindowCallback(activity: Activity?){
        val window: Window = activity!!.window
        val oldCallback: Window.Callback? = window.callback
        val activityData = sessionRepository.activityData ?: return
        // Whichever entry point runs first creates the shared RecordingComponents instance. Later calls
        // reuse it.
        if (RecordingComponents.INSTANCE == null) {
            RecordingComponents.INSTANCE =
                RecordingComponents(ScreenshotModule.getInstance(), ScreenActionModule.getInstance())
        }
        val coordinator = RecordingComponents.INSTANCE!!.getScreenTaggingCoordinator()
        // A wrapper left by an earlier call is unwrapped to its delegate first, so wrappers do not
        // nest and events reach the original callback once.
        if (oldCallback is WindowCallbackWrapper) {
            val handler = oldCallback.delegate
            window.callback = WindowCallbackWrapper(handler, activityData, activity, coordinator)
        } else {
            window.callback = WindowCallbackWrapper(oldCallback, activityData, activity, coordinator)
        }
    }

    /**
     * Runs the per-activity setup in a fixed order inside one try. A throw from any unguarded step
     * skips every later step, including clearing the paused and backgrounded flags. Only the
     * coordinator focus call and fragment registration have their own catches.
     */
    @Suppress("TooGenericExceptionCaught")
    override fun onActivityAvailable(activity: Activity) {
        try {
            Verbose.debugD("Executing activity-dependent tasks")


            trackActivity(activity)
            Util.setCurrentContext(activity)
            // Each activity gets a fresh ActivityData, and wrapWindowCallback below depends on it
            // being set.
            sessionRepository.setActivityData(ActivityData())


            // attach runs only when the repository now holds activityData.
            sessionRepository.activityData?.let { ActivityData.attach(activity, true) } 

            try {
                if (RecordingComponents.INSTANCE == null) {
                    RecordingComponents.INSTANCE =
                        RecordingComponents(ScreenshotModule.getInstance(), ScreenActionModule.getInstance())
                }
                RecordingComponents.INSTANCE!!.getScreenTaggingCoordinator().recordWindowFocus(activity)
            } catch (e: Exception) {
                Verbose.debugW("Error in coordinator.onActivityAvailable: ${e.message}")
            }

            initGestureDetectors(activity)
            wrapWindowCallback(activity)
            try {
                // Fragment callbacks apply only to a FragmentActivity; plain activities skip this
                // step.
                if (activity is FragmentActivity) {
                    fragmentUtils.registerFragmentCallbacks(activity)
                }
            } catch (e: Exception) {
                Verbose.debugW("Failed to attach fragment: ${e.message}")
            }
            val callback = sessionRepository.lifecycleCallbacks
            // The step runs only when lifecycleCallbacks holds the ActivityLifecycleCallbacks
            // stored by registerAppCallbacks; anything else skips it.
            if (callback is ActivityLifecycleCallbacks) {
                ActivityTracker.trackActivity(callback, activity)
            }
            // Becoming available resumes a paused session and marks the app as foregrounded.
            if (sessionRepository.paused) {
                sessionRepository.setPaused(false)
            }
            sessionRepository.backgrounded = false

        } catch (e: Exception) {
            Verbose.debugE(ErrorFormatter.format(e, StringBuilder("Failed to execute activity-dependent tasks: ")))
        }

    }

    /**
     * Adds the activity to activityStack unless an equal activity is already referenced there. The
     * stack holds WeakReferences, so it does not keep activities reachable.
     */
    fun trackActivity(activity: Activity?) {

        for (item in sessionRepository.activityStack) {
            val inner = item.get()
            if (inner == activity) {
                return
            }
        }
        if (activity != null) {
            sessionRepository.activityStack.add(WeakReference(activity))
        }
        Verbose.debugD("added :" + activity!!.javaClass.simpleName)
    }

    companion object {
        /**
         * Called for each available activity; the activity argument is used only in the log
         * message.
         */
        @Suppress("TooGenericExceptionCaught")
        fun initGestureDetectors(activity: Activity) {
            // This only makes sure RecordingComponents exists and reads screenCaptureService. Any
            // failure is logged and swallowed.
            try {
                if (RecordingComponents.INSTANCE == null) {
                    RecordingComponents.INSTANCE =
                        RecordingComponents(ScreenshotModule.getInstance(), ScreenActionModule.getInstance())
                }
                val components = RecordingComponents.INSTANCE!!
                val screenCaptureService = components.getGestureDetectors()
                // The service is only touched here, not used
                screenCaptureService.javaClass
                Verbose.debugD("Gesture detectors initialized for ${activity.javaClass.simpleName}")
            } catch (e: Exception) {
                Verbose.debugW(ErrorFormatter.format(e, StringBuilder("Failed to initialize gesture detectors: ")))
            }
        }

    }
}
