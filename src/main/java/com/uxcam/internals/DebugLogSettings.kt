/*
 * Reports whether debug logging is on. It is on only when the S3 config has an object keyed by the
 * debug-log file name. That config comes from a cached copy, or else from data.s3 in the current
 * session's verified settings.
 */
package com.uxcam.internals

import com.uxcam.datamodel.DataModelConfig
import org.json.JSONObject

object DebugLogSettings {
    @JvmStatic
    fun isDebugLogEnabled(): Boolean {
        val s3Config = getS3Config() ?: return false
        val debugLogFileName = FileRegistry.files[FileType.DEBUG_LOG] ?: return false
        return s3Config.optJSONObject(debugLogFileName) != null
    }

    @JvmStatic
    fun getS3Config(): JSONObject? {
        DataModelConfig.cachedS3Config?.let { return it }
        val verifiedSettings = CurrentSessionHolder.current.get()?.verifiedSettings
        val settings = verifiedSettings?.rawSettings
        return settings?.optJSONObject("data")?.optJSONObject("s3")
    }
}
