package com.uxcam.internals

import android.content.Context
import android.content.SharedPreferences
import com.uxcam.ServiceHandler
import com.uxcam.screenaction.utils.Util
import com.uxcam.screenshot.utils.DeviceInfo
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

class LogEntryFactory(private val context: Context) {
    fun createEntry(tag: String, logLevel: String, params: Map<*, *>?): LogEntry {
        val session = CurrentSessionHolder.current.get()
        val resolvedSessionId = session?.backendSessionId
        // A new formatter is made on every call, so no SimpleDateFormat instance is shared between
        // threads.
        val date = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(Date())
        val deviceID = DeviceInfo.generateUniqueId(context)
        val timeline = Util.getCurrentUxcamTime(ServiceHandler.startTime)

        val modules = CoreModuleLocator.getModules()
        val currentScreen = modules.getTimeProvider().currentScreenName ?: ""
        val currentSessionId: String = resolvedSessionId ?: ""

        // The shared store is created on first use from the UXCamPreferences file.
        if (SessionIdStore.instance == null) {
            val sharedPreferences: SharedPreferences = context.getSharedPreferences("UXCamPreferences", Context.MODE_PRIVATE)
            SessionIdStore.instance = SessionIdStore(sharedPreferences)
        }
        val sessionIdsStore = SessionIdStore.instance!!
        val sessionIds = sessionIdsStore.lastSessionIds
        // The entry before the last match of the current session, else the newest stored id
        val index = if (resolvedSessionId == null) sessionIds.size - 1
        else sessionIds.indexOfLast { it == resolvedSessionId }.takeIf { it != -1 }
            ?.minus(1) ?: (sessionIds.size - 1)
        // With ids [a, b, c], session b gives index 0 (a), while a null or unknown session gives 2
        // (c). An empty list, or a match at position 0, gives an empty id.
        val previousSessionId = sessionIds.getOrElse(index) { "" }

        val paramsJson = if (params != null) JSONObject(params) else JSONObject()
        val time = System.currentTimeMillis()
        val osVersion = DeviceInfo.getOSVersion()
        val deviceModel = android.os.Build.MODEL
        val appVersion = Util.getApplicationVersionName(context)
        val appPackage = context.packageName

        // The store's id fills lastSessionID and the resolved current id fills sessionID.
        return LogEntry(
            date, tag, deviceID, logLevel, timeline, currentScreen,
            previousSessionId, currentSessionId, paramsJson, time,
            osVersion, deviceModel, appVersion.first, appPackage
        )
    }
}
