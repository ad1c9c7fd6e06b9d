package com.uxcam.internals

import android.content.Context
import com.uxcam.ServiceHandler
import com.uxcam.datamodel.DataModelConfig
import org.json.JSONObject

/**
 * Hands a verification's settings to the parts of the SDK that read DataModelConfig: data.settings
 * itself and its recording and upload options, each named as its DataModelConfig field. An option
 * the settings leave out keeps its value.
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
        val settings = data.optJSONObject("settings") ?: return
        DataModelConfig.remoteSettings = settings
        DataModelConfig.videoEncryptionEnabled =
            settings.optBoolean("videoEncryptionEnabled", DataModelConfig.videoEncryptionEnabled)
        DataModelConfig.mobileDataLimitMb = settings.optInt("mobileDataLimitMb", DataModelConfig.mobileDataLimitMb)
        DataModelConfig.networkMode = settings.optInt("networkMode", DataModelConfig.networkMode)
    }
}
