package com.uxcam.internals

/**
 * Maps a black frame's capture timestamp to its recording time, or null when it has none.
 */
fun interface RecordingTimeMapper {
    fun map(timestamp: Long): Long?
}
