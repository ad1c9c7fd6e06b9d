package com.uxcam

import com.uxcam.internals.RecordingSession
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class OrientationCheckerTest {

    @Test
    fun anOrientationChangeDuringASessionIsTrackedOnce() {
        RecordingSession().use { session ->
            // The checker runs every second; its first run records the orientation the session
            // starts in.
            runFor(session, 1500)
            val before = orientationEvents(session)

            RuntimeEnvironment.setQualifiers("+land")
            session.main.recreate()
            runFor(session, 2500)

            assertEquals(before + 1, orientationEvents(session))
        }
    }

    /** Gesture rows of type 10 (orientation) over the whole timeline. */
    private fun orientationEvents(session: RecordingSession): Int = session.timeline().sumOf { entry ->
        val rows = entry.getJSONArray("cor")
        (0 until rows.length()).count { rows.getJSONArray(it).getInt(3) == 10 }
    }

    private fun runFor(session: RecordingSession, millis: Long) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            session.idleFor(20)
            Thread.sleep(20)
        }
    }
}
