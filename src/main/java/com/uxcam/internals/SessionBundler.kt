package com.uxcam.internals

import com.uxcam.screenaction.log.Verbose
import com.uxcam.screenaction.utils.Util
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.IOException

/**
 * Writes a session's data file, data.json in its folder: the timeline, the app's user id, user and
 * session properties, the environment, the logcat lines since the session began and, when the
 * session ended in a crash, the crash report.
 */
internal class SessionBundler(
    private val collector: EnvironmentProvider,
    private val parser: LogcatParser,
    val recorder: SessionTimeline
) {
    @Synchronized
    fun writeSessionData(context: SessionContext, crashLog: String): File? {
        val tracker = CoreModuleLocator.getModules().getSessionTracker()
        val data = JSONObject()
        data.put("sessionId", context.localSessionId)
        data.put("backendSessionId", context.backendSessionId)
        data.put("timeline", recorder.buildTimeline())
        Util.getCurrentApplicationContext()?.let { data.put("environment", collector.detectEnvironment(it).name) }
        data.put("userId", tracker.userPropertyStore.id)
        data.put("userProperties", JSONObject(tracker.userPropertyStore.properties.toMap()))
        data.put("sessionProperties", JSONObject(tracker.sessionProperties.properties.toMap()))
        try {
            data.put("logs", parser.readEntries(context.createdTime))
        } catch (e: IOException) {
            Verbose.debugW("Logcat not read: ${e.message}")
        }
        data.put("anr", AnrSessionWriter.recordsOf(context.localSessionId))
        if (crashLog.isNotEmpty()) {
            data.put("crash", try { JSONObject(crashLog) } catch (e: JSONException) { crashLog })
        }
        val folder = context.sessionFolder
        if (!folder.exists()) folder.mkdirs()
        val file = File(folder, "data.json")
        file.writeText(data.toString())
        return file
    }
}
