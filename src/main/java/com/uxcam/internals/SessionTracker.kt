/*
 * Holds SDK session state as mutable fields that other components read and write: lifecycle flags,
 * timestamps, the current activity and activity stack, and session and user properties. Context
 * and activity phase completion are tracked per session id in concurrent maps. Several flags are
 * @Volatile or atomic for visibility across threads, while the plain fields and the activity list
 * do no locking of their own. reset clears only ready, stopped and activityRef, and leaves every
 * other field as it is.
 */
package com.uxcam.internals

import android.app.Application
import com.uxcam.ServiceHandler
import com.uxcam.datamodel.SessionProperties
import com.uxcam.datamodel.UserProperties
import com.uxcam.screenaction.log.Verbose
import com.uxcam.screenaction.utils.Util
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.HashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean

class SessionTracker : SessionMarker {
    var sdkState = 0


    @Volatile
     var stopped = false
    @Volatile
     var active = false
    @Volatile
     var startTime: Long = 0L

    @Volatile
     var lastEventTime: Long = 0L
    val initialized = AtomicBoolean(false)
    val started = AtomicBoolean(false)

    /**
     * A phase counts as done only when the stored value equals true, so missing ids and false
     * entries both read as not done.
     */
    val contextPhaseCompleted: ConcurrentHashMap<String, Any> = ConcurrentHashMap()
    val activityPhaseCompleted: ConcurrentHashMap<String, Any> = ConcurrentHashMap()

    val listeners: CopyOnWriteArrayList<VerificationListener> = CopyOnWriteArrayList()

    /** Set once a session's activity phase has run; read by the gesture gate. */
    @Volatile
    var isSdkActive = false

    // Each phase runs once per local session id.
    fun isContextPhaseCompleted(sessionId: String): Boolean = contextPhaseCompleted[sessionId] == true

    fun setContextPhaseCompleted(sessionId: String, completed: Boolean) {
        contextPhaseCompleted[sessionId] = completed
    }

    fun sessionStarted(sessionId: String): Boolean = activityPhaseCompleted[sessionId] == true

    fun onSessionStarted(sessionId: String) {
        activityPhaseCompleted[sessionId] = true
    }

    val sessionProperties: SessionProperties = SessionProperties()
    var userPropertyStore : UserProperties = UserProperties()
    /**
     * Assigns a new map rather than clearing the old one, so anyone still holding the old map
     * keeps its contents.
     */
    fun clearSessionProperties() {
        sessionProperties.properties = HashMap()
    }
    /**
     * A null name is ignored without logging.
     */
    fun setUserProperty(name: String?, value: Any?) {
        if (name == null) return
        userPropertyStore.properties.put(name, value)
        Verbose.i(
            "User properties has been updated {$name: $value}",
            Verbose.LogTag.USER_PROPERTIES
        )
    }

    fun setSessionProperty(name: String?, value: Any?) {
        if (name == null) return

        // Properties are kept only while the time derived from ServiceHandler.startTime is
        // positive; otherwise the call is logged and the value is dropped.
        if (Util.getCurrentUxcamTime(ServiceHandler.startTime) > 0) {
            sessionProperties.properties.put(name, value)
        } else {
            Verbose.i("UXCam.setSessionProperty(): UXCam:setSessionProperty: No session is being recorded - session property ‘" + name + "’ will be ignored")
        }
    }
    val ready = AtomicBoolean(false)
    @JvmField
     var activityData: ActivityData? = null

    fun setPaused(isPaused: Boolean) {
        if (isPaused) { Verbose.i("Session has paused for another app", Verbose.LogTag.SESSION) }
        else { Verbose.i("Session has resumed", Verbose.LogTag.SESSION) }
        paused = isPaused
    }
    @JvmField
     var paused = false
     
    /**
     * Logs the outgoing holder's class name and whether the new value is null, then replaces it.
     */
    fun setActivityData(data: ActivityData?) {
        val fromName = activityData?.javaClass?.simpleName ?: "NULL"
        val toName = if (data != null) "xl" else "NULL"
        Verbose.debugD("setUXCamActivityData called: $fromName -> $toName on thread=${Thread.currentThread().name}")
        activityData = data
    }

    @Volatile
     var pauseTime: Long = 0

    @Volatile
     var activityRef: WeakReference<*>? = null
     var lifecycleCallbacks: Application.ActivityLifecycleCallbacks? = null

     var recording = false

     /**
      * Activities are held weakly, so entries can be cleared by garbage collection while still in
      * the list.
      */
     val activityStack: ArrayList<WeakReference<android.app.Activity>> = ArrayList()
     var backgrounded = false
     var resumed = false

    @Volatile
     var resumeTime: Long = 0

    /**
     * Other fields such as started, initialized, paused and the phase maps keep their values
     * across a reset.
     */
    fun reset() {
        ready.set(false)
        stopped = false
        activityRef = null
    }
}
