package com.uxcam.internals

import android.util.Pair
import com.uxcam.screenaction.log.Verbose
import org.json.JSONArray
import org.json.JSONObject

/**
 * The [SessionWriter] that records each ANR the watchdog reports while a session runs: the thread
 * dump ThreadDumper took, the main thread's top frame and how long it was blocked. The session's
 * data takes the records with [takeRecords].
 */
class AnrSessionWriter : SessionWriter {

    override fun onAnr(thread: Pair<*, *>?, trace: Long) {
        if (!FlagHolder.enabled) {
            Verbose.debugD("ANR of ${trace}ms outside a session, not recorded")
            return
        }
        val record = JSONObject()
        record.put("threads", thread?.first as? JSONArray ?: JSONArray())
        record.put("topOfStack", thread?.second as? String ?: "")
        record.put("blockedMs", trace)
        record.put("timestamp", System.currentTimeMillis())
        synchronized(records) { records.put(record) }
        TelemetryLogger.logWarning("[ ANR ]", hashMapOf("blocked_ms" to trace.toString()))
    }

    companion object {
        private val records = JSONArray()

        /** Returns the ANR records of the running session and clears them. */
        @JvmStatic
        fun takeRecords(): JSONArray = synchronized(records) {
            val taken = JSONArray()
            for (i in 0 until records.length()) taken.put(records.get(i))
            while (records.length() > 0) records.remove(0)
            taken
        }
    }
}
