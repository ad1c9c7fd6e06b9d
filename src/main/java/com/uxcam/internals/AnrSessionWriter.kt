package com.uxcam.internals

import android.util.Pair
import com.uxcam.screenaction.log.Verbose
import org.json.JSONArray
import org.json.JSONObject

/**
 * The [SessionWriter] that records each ANR the watchdog reports while a session runs: the thread
 * dump ThreadDumper took, the main thread's top frame and how long it was blocked. The session's
 * data file takes them with [recordsOf].
 */
class AnrSessionWriter : SessionWriter {

    override fun onAnr(thread: Pair<*, *>?, trace: Long) {
        val session = CurrentSessionHolder.current.get()
        if (!FlagHolder.enabled || session == null) {
            Verbose.debugD("ANR of ${trace}ms outside a session, not recorded")
            return
        }
        val record = JSONObject()
        record.put("threads", thread?.first as? JSONArray ?: JSONArray())
        record.put("topOfStack", thread?.second as? String ?: "")
        record.put("blockedMs", trace)
        record.put("timestamp", System.currentTimeMillis())
        synchronized(records) {
            // Only the running session's records are kept.
            if (session.localSessionId != sessionId) {
                while (records.length() > 0) records.remove(0)
                sessionId = session.localSessionId
            }
            records.put(record)
        }
        TelemetryLogger.logWarning("[ ANR ]", hashMapOf("blocked_ms" to trace.toString()))
    }

    companion object {
        private val records = JSONArray()
        private var sessionId: String? = null

        /** The ANR records of the given session (a copy; empty for any other session). */
        @JvmStatic
        fun recordsOf(localSessionId: String): JSONArray = synchronized(records) {
            if (localSessionId == sessionId) JSONArray(records.toString()) else JSONArray()
        }
    }
}
