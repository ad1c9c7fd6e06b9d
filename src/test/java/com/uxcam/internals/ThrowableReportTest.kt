/*
 * Checks ThrowableReport.toJson on IllegalStateExceptions with made-up frames: the class name, the
 * message (empty when it is null) and a call stack cut to 100 frames plus a marker line.
 */
package com.uxcam.internals

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ThrowableReportTest {

    /**
     * Frame i is A.m{i} at line i of A.kt, so entry 99 renders as "A.m99(A.kt:99)".
     */
    private fun throwable(frames: Int, message: String?) = IllegalStateException(message).apply {
        stackTrace = Array(frames) { StackTraceElement("A", "m$it", "A.kt", it) }
    }

    @Test
    fun backtraceIsCutAtHundredEntries() {
        val json = ThrowableReport(throwable(150, "boom")).toJson()
        assertEquals("java.lang.IllegalStateException", json.getString("UnhandledExceptionName"))
        assertEquals("boom", json.getString("UnhandledExceptionReason"))
        val stack = json.getJSONArray("UnhandledExceptionCallStack")
        // 150 frames give 100 kept entries plus the marker, which makes 101; the 99 frames of the
        // next test stay whole with no marker.
        assertEquals(101, stack.length())
        assertEquals("A.m99(A.kt:99)", stack.getString(99))
        assertEquals("---BACKTRACE STOPPED AT 100 ENTRIES---", stack.getString(100))
    }

    @Test
    fun shortBacktraceIsKeptWholeAndNullMessageIsEmpty() {
        val json = ThrowableReport(throwable(99, null)).toJson()
        assertEquals("", json.getString("UnhandledExceptionReason"))
        assertEquals(99, json.getJSONArray("UnhandledExceptionCallStack").length())
    }
}
