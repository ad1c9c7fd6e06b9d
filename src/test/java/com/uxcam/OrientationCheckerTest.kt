/*
 * Runs a recording session through an activity switch and a landscape recreation. It checks that
 * the same session keeps running, that the screen list records the switch, and that exactly one
 * orientation row is added; backgrounding then stops the recorder. `runFor` advances both the
 * session's looper and wall-clock time in 20 ms steps, so the once-a-second checker gets its runs.
 * `orientationEvents` counts the rows in each timeline entry's "cor" array whose column 3 is 10.
 */
package com.uxcam

import androidx.activity.ComponentActivity
import com.uxcam.SdkTestSupport.lifecycleState
import com.uxcam.internals.RecordingSession
import com.uxcam.internals.Running
import com.uxcam.internals.StoppedState
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class OrientationCheckerTest {

    @Test
    fun activitySwitchAndRotationKeepTheSessionWithItsOrientationEventAndTheBackgroundStopsIt() {
        RecordingSession().use { session ->
            val started = runningSession()
            // The checker runs every second; its first run records the orientation the session
            // starts in.
            runFor(session, 1500)
            // Baseline count after the first run, so the check below counts only what the switch
            // and rotation add.
            val before = orientationEvents(session)

            val second = session.open(ComponentActivity::class.java, from = session.main)
            // Back: the second activity pauses, MainActivity restarts (restart() starts it), the second stops.
            second.pause()
            session.main.restart().resume().windowFocusChanged(true)
            second.stop().destroy()
            // The qualifier must change before recreate, so the recreated activity comes up in
            // landscape.
            RuntimeEnvironment.setQualifiers("+land")
            session.main.recreate()
            // At a run every second, 2.5 s gives the checker more than one run after the rotation.
            runFor(session, 2500)

            assertEquals(started.localSessionId, runningSession().localSessionId)
            assertEquals(listOf("MainActivity", "ComponentActivity", "MainActivity"), session.screens())
            // The switch back and forth in one orientation adds no row; only the rotation adds
            // one.
            assertEquals(before + 1, orientationEvents(session))

            session.main.pause().stop()
            // Waits up to 30 s, since a stop waits for the video encoder.
            SdkTestSupport.await("the stop in the background") { lifecycleState() is StoppedState }
        }
    }

    private fun runningSession() = (lifecycleState() as Running).sessionContext

    /** Gesture rows of type 10 (orientation) over the whole timeline. */
    private fun orientationEvents(session: RecordingSession): Int = session.timeline().sumOf { entry ->
        val rows = entry.getJSONArray("cor")
        (0 until rows.length()).count { rows.getJSONArray(it).getInt(3) == 10 }
    }

    private fun runFor(session: RecordingSession, millis: Long) {
        val end = System.currentTimeMillis() + millis
        // Both the session's looper clock and real time move on about 20 ms per step, until
        // `millis` of wall-clock time has passed.
        while (System.currentTimeMillis() < end) {
            session.idleFor(20)
            Thread.sleep(20)
        }
    }
}
