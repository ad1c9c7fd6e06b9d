/*
 * Measures how far each frame's nominal time (frame index times frameDuration) drifts from its
 * real elapsed session time, and uses that drift to remap time offsets. recordFrame adds a record
 * when the drift shifts and otherwise overwrites the latest one. applyTimeOffsets later shifts
 * each offset's time by the drift recorded at that moment, rewriting the JSON in place. Nothing is
 * recorded until the session clock has started.
 */
package com.uxcam.internals

import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.abs
import org.json.JSONArray

/**
 * Processes frame timestamps for video metadata generation
 * Handles drift detection, correction, and time offset adjustments
 *
 * Thread safety:
 * - frameRecords uses CopyOnWriteArrayList for safe concurrent access
 * - frameCounter is AtomicLong
 * - frameDuration is @Volatile for safe publication
 */
internal class FrameProcessor(private val sessionClock: SessionClock) {

    // Stores absolute frame records (thread-safe for concurrent read/write)
    private val frameRecords = CopyOnWriteArrayList<FrameRecord>()
    private val frameCounter = AtomicLong(0)

    @Volatile
    var frameDuration = 33L

    /**
     * For example, time 2.0 with records at 0 ms (delta 0) and 1500 ms (delta 40) becomes 2.040,
     * while entries without a numeric time are left untouched.
     */
    fun applyTimeOffsets(offsets: JSONArray) {
        if (frameRecords.isEmpty() || offsets.length() == 0) return

        val length = offsets.length()
        for (i in 0 until length) {
            val offsetObj = offsets.optJSONObject(i) ?: continue
            val timeSec = offsetObj.optDouble("time", Double.NaN)
            if (timeSec.isNaN()) continue

            var adjustedTime = timeSec.toFloat()
            if (frameRecords.isNotEmpty() && adjustedTime > 0) {
                val offsetMs = (adjustedTime * 1000).toLong()

                // Snapshot, so the scan sees a fixed list even if recordFrame writes concurrently.
                val records = frameRecords.toTypedArray()
                val baseEffectiveTimeMs = if (records.isNotEmpty()) {
                    val first = records.first()
                    var base = first.delta
                    for (record in records) {
                        // The first record's delta is used when no record lies at or before the
                        // offset.
                        if (record.timeOnFrameAbs > offsetMs) break
                        base = record.delta
                    }
                    base
                } else 0L

                val newEffectiveTimeMs = (baseEffectiveTimeMs + offsetMs).coerceAtLeast(0L)
                adjustedTime = newEffectiveTimeMs / 1000f
            }

            adjustedTime = Math.max(adjustedTime, 0f)

            val formattedTime = String.format(Locale.ENGLISH, "%.3f", adjustedTime)
            offsetObj.put("time", formattedTime.toDouble())
        }
    }
    /**
     * Records frame absolute and effective timestamps with drift detection
     */
    fun recordFrame(frameTimeMs: Long) {
        if (!sessionClock.started) {
            return
        }

        val timeOnFrameMs = sessionClock.getElapsedMillisSince(frameTimeMs)
        val frameCount = frameCounter.getAndIncrement()
        val frameTimeWithFrameDurationMs = frameCount * frameDuration
        // For example, frame 10 at 33 ms per frame seen 300 ms into the session gives delta 330 -
        // 300 = 30.
        val delta = frameTimeWithFrameDurationMs - timeOnFrameMs
        val lastRecord = frameRecords.lastOrNull()
        if (lastRecord == null) {
            frameRecords.add(FrameRecord(
                timeOnFrameAbs = timeOnFrameMs,
                timeOnFrameEffective = frameTimeWithFrameDurationMs,
                delta = delta
            ))
            return
        }

        val deltaDiff = abs(delta - lastRecord.delta)
        val timeGap = timeOnFrameMs - lastRecord.timeOnFrameAbs
        // A drift change under 8 ms within 500 ms overwrites the last record, keeping one record
        // per steady stretch.
        val shouldReplace = deltaDiff < 8 && timeGap < 500

        val newRecord = FrameRecord(
            timeOnFrameAbs = timeOnFrameMs,
            timeOnFrameEffective = frameTimeWithFrameDurationMs,
            delta = delta
        )

        if (!shouldReplace) {
            frameRecords.add(newRecord)
            return
        }

        val index = frameRecords.size - 1
        frameRecords[index] = newRecord
    }

}
