package com.uxcam.internals

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.test.core.app.ApplicationProvider
import com.uxcam.SdkTestSupport
import com.uxcam.UXCam
import com.uxcam.backend.RecordingBackend
import com.uxcam.datamodel.UXConfig
import events.theconqueror.MainActivity
import org.json.JSONObject
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/**
 * A recording session started as the app starts it (its JavaScript side calls the facade once
 * MainActivity is up) against the backend stand-in; touches go through the activity's window and
 * the timeline is read as the session's data file gets it.
 */
internal class RecordingSession(
    configure: (UXConfig.Builder) -> Unit = {},
    backendSetup: (RecordingBackend) -> Unit = {}
) : AutoCloseable {
    val backend = RecordingBackend(APP_KEY).also(backendSetup)
    val main: ActivityController<MainActivity>

    init {
        SdkTestSupport.resetSdk(ApplicationProvider.getApplicationContext())
        System.setProperty("uxcam.verify.url", backend.verifyUrl())
        main = Robolectric.buildActivity(MainActivity::class.java).setup().windowFocusChanged(true)
        val config = UXConfig.Builder(APP_KEY).also(configure).build()
        UXCam.startWithConfigurationCrossPlatform(main.get(), config)
        waitFor("the first screen") { screens().isNotEmpty() && isGestureAllowed(components.getSessionTracker()) }
        // A gesture within a second of a screen's start counts for the screen before it.
        idleFor(1500)
    }

    val components: RecordingComponents
        get() = CoreModuleLocator.getModules()

    /** The timeline entries as the session's data file gets them. */
    fun timeline(): List<JSONObject> {
        val json = (components.getGestureDetectors() as GestureDetectors).jsonBuilder.buildTimelineJson()
        return List(json.length()) { json.getJSONObject(it) }
    }

    fun screens(): List<String> = timeline().map { it.getString("an") }

    /** The gesture rows ([x, y, orientation, gesture, responsive, time, trail, rage, action]) of the last entry named [screen]. */
    fun gestures(screen: String): List<org.json.JSONArray> {
        val rows = timeline().last { it.getString("an") == screen }.getJSONArray("cor")
        return List(rows.length()) { rows.getJSONArray(it) }
    }

    /** Starts [activity] on top of [from], which is paused before and stopped after, as Android does. */
    fun <T : Activity> open(activity: Class<T>, from: ActivityController<*>): ActivityController<T> {
        from.pause()
        val next = Robolectric.buildActivity(activity).setup().windowFocusChanged(true)
        from.stop()
        idleFor(1500)
        return next
    }

    fun tap(view: View) {
        val (x, y) = center(view)
        touch(view, x to y, x to y)
        idleFor(400)
    }

    fun swipe(view: View, from: Pair<Float, Float>, to: Pair<Float, Float>) {
        touch(view, from, to)
        idleFor(400)
    }

    fun center(view: View): Pair<Float, Float> {
        val location = IntArray(2)
        view.getLocationOnScreen(location)
        return location[0] + view.width / 2f to location[1] + view.height / 2f
    }

    /** Down at [from], five moves to [to] 10 ms apart, up at [to], through the view's window. */
    private fun touch(view: View, from: Pair<Float, Float>, to: Pair<Float, Float>) {
        val window = (view.context as Activity).window
        val downTime = SystemClock.uptimeMillis()
        fun send(action: Int, x: Float, y: Float) {
            val event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0)
            window.callback.dispatchTouchEvent(event)
            event.recycle()
        }
        send(MotionEvent.ACTION_DOWN, from.first, from.second)
        if (from != to) {
            for (step in 1..5) {
                idleFor(10)
                send(MotionEvent.ACTION_MOVE, from.first + (to.first - from.first) * step / 5, from.second + (to.second - from.second) * step / 5)
            }
        }
        idleFor(10)
        send(MotionEvent.ACTION_UP, to.first, to.second)
    }

    fun idleFor(millis: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
    }

    /** Runs the main looper (the SDK's background work posts there) until [done] or 10 s. */
    fun waitFor(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
        fail("timed out waiting for $what")
    }

    override fun close() {
        backend.stop()
    }

    companion object {
        const val APP_KEY = "screentags-app-key"
    }
}
