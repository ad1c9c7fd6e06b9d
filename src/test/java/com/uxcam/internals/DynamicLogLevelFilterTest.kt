/*
 * Checks that DynamicLogLevelFilter allows only the levels permitted by both the log file size and
 * the settings log level. `allowed` builds a fresh filter for each case and keeps the levels it
 * passes, in the order of LogLevel.entries. Because `allowed` writes the global
 * DataModelConfig.logLevel, tearDown sets it back to -1.
 */
package com.uxcam.internals

import com.uxcam.datamodel.DataModelConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

class DynamicLogLevelFilterTest {

    private fun allowed(settingsLevel: Int, sizeBytes: Long): List<LogLevel> {
        DataModelConfig.logLevel = settingsLevel
        // The size source always reports the fixed size, so only the two inputs vary from case to
        // case.
        val filter = DynamicLogLevelFilter(DynamicLogLevelConfig(), SizeSource { sizeBytes }, SettingsLogLevelProvider)
        return LogLevel.entries.filter { filter.isLoggable(it) }
    }

    @After
    fun tearDown() {
        DataModelConfig.logLevel = -1
    }

    @Test
    fun fileSizeAndSettingsLevelTheStricterWins() {
        assertEquals(LogLevel.entries, allowed(4, 999_999))
        assertEquals(listOf(LogLevel.ERROR, LogLevel.WARNING, LogLevel.INFO), allowed(4, 1_099_999))
        assertEquals(listOf(LogLevel.ERROR, LogLevel.WARNING), allowed(4, 1_150_000))
        assertEquals(listOf(LogLevel.ERROR), allowed(4, 1_200_000))
        // At size 0 the size limit allows every level, so the settings level of 1 alone leaves
        // only ERROR.
        assertEquals(listOf(LogLevel.ERROR), allowed(1, 0))
        // A level the settings do not know leaves only the size limits.
        assertEquals(LogLevel.entries, allowed(-1, 0))
    }
}
