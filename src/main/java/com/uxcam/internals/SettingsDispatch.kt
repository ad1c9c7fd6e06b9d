package com.uxcam.internals

import android.content.Context
import com.uxcam.ServiceHandler
import com.uxcam.datamodel.DataModelConfig
import org.json.JSONObject

/**
 * Hands a verification's settings to the parts of the SDK that read DataModelConfig: the upload
 * targets (data.s3) and the recording and upload options of data.settings, each named as its
 * DataModelConfig field. An option the settings leave out keeps its value.
 */
internal class SettingsDispatch(
    private val rawSettings: JSONObject,
    private val context: Context,
    private val eventDispatcher: EventDispatcher,
    private val serviceHandler: ServiceHandler,
    private val sessionId: String?
) {
    fun run() {
        val data = rawSettings.optJSONObject("data") ?: return
        data.optJSONObject("s3")?.let { DataModelConfig.cachedS3Config = it }
        val settings = data.optJSONObject("settings") ?: return
        DataModelConfig.videoEncryptionEnabled =
            settings.optBoolean("videoEncryptionEnabled", DataModelConfig.videoEncryptionEnabled)
        DataModelConfig.mobileDataLimitMb = settings.optInt("mobileDataLimitMb", DataModelConfig.mobileDataLimitMb)
        DataModelConfig.networkMode = settings.optInt("networkMode", DataModelConfig.networkMode)
    }
}
