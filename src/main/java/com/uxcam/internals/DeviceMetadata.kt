/*
 * Builds a fixed JSON object of device, app, SDK and environment details when constructed. Values
 * are read once from the Context, Build, shared preferences and the config holder, and are never
 * refreshed afterwards.
 */
package com.uxcam.internals

import android.content.Context
import android.os.Build
import com.uxcam.datamodel.DataModelConfig
import com.uxcam.env.Environment
import com.uxcam.screenaction.utils.Util
import com.uxcam.screenshot.utils.DeviceInfo
import org.json.JSONObject

internal class DeviceMetadata(
    context: Context,
    defaultEnvironmentProvider: EnvironmentProvider,
    uxConfigRepository: UXConfigHolder
) {
    // Resolve environment from config if available, otherwise detect automatically
    private val environment: Environment =
        uxConfigRepository.config.environment ?: defaultEnvironmentProvider.detectEnvironment(context)

    /**
     * Each !! turns a null from a helper or Build field into a NullPointerException, so
     * construction fails instead of writing a null field. Both recording counters fall back to 0
     * when their preference key is missing.
     */
    private val metadata = mapOf(
        "buildIdentifier" to Util.getApplicationPackageName(context, DataModelConfig.envType)!!,
        "deviceId" to DeviceInfo.generateUniqueId(context)!!,
        "osVersion" to Build.VERSION.RELEASE!!,
        "platform" to "android",
        "deviceType" to DeviceInfo.getDeviceType(context)!!,
        "deviceModelName" to Build.MODEL!!,
        "appVersion" to Util.getApplicationVersionName(context).first!!,
        "sdkVersion" to "3.8.12",
        "sdkVersionNumber" to "629",
        "sessionsRecordedOnDevice" to (
            context?.getSharedPreferences("UXCamPreferences", Context.MODE_PRIVATE)
                ?.getInt("recorded_session_count", 0) ?: 0
            ),
        "videosRecordedOnDevice" to (
            context?.getSharedPreferences("UXCamPreferences", Context.MODE_PRIVATE)
                ?.getInt("recorded_video_count", 0) ?: 0
            ),
        "environment" to environment.toString()
    )
    val metadataJson: JSONObject

    init {
        metadataJson = JSONObject(metadata)
    }
}
