/*
 * Assembles one flat JSON object that describes the device, the app, the SDK platform, recording
 * counts stored on the device and the detected environment, together with the given app key. Each
 * group is built as its own JSONObject, and its keys are then copied into the result. The output
 * therefore has no nesting, and a later group would overwrite any key of the same name set by an
 * earlier one.
 */
package com.uxcam.internals

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import com.uxcam.datamodel.DataModelConfig
import com.uxcam.screenaction.utils.Util
import com.uxcam.screenshot.utils.DeviceInfo
import org.json.JSONObject

/**
 * Builds the JSONObject containing the app information payload.
 */
class AppInfoPayloadBuilder(
    private val context: Context,
    private val defaultEnvironmentProvider: EnvironmentProvider,
    uxConfigRepository: UXConfigHolder
) : RequestBuilder {

    override fun buildPayload(appKey: String): JSONObject {
        val appInfoJson = JSONObject()

        // Device Info
        val deviceInfoJson = JSONObject().apply {
            put("deviceId", DeviceInfo.generateUniqueId(context))
            put("deviceModelName", Build.MODEL)
            put("deviceType", DeviceInfo.getDeviceType(context))
            put("osVersion", Build.VERSION.RELEASE)
        }

        // App Info
        val appSpecificInfoJson = JSONObject().apply {
            // Only the first component of the value returned by getApplicationVersionName is sent
            // as appVersion.
            put("appVersion", Util.getApplicationVersionName(context).first)
            put("buildIdentifier", Util.getApplicationPackageName(context, DataModelConfig.buildIdentifier))
        }

        // Platform Info
        val platformInfoJson = JSONObject().apply {
            put("platform", "android")
            put("sdkVersion", "3.8.12")
            put("sdkVersionNumber", 629)
        }

        // Usage Tracking
        val usageTrackingJson = JSONObject().apply {
            val sharedPrefs: SharedPreferences? = context.getSharedPreferences("UXCamPreferences", Context.MODE_PRIVATE)
            // A missing preference key counts as 0, and the elvis fallback also gives 0 if
            // getSharedPreferences returned null.
            put("sessionsRecordedOnDevice", sharedPrefs?.getInt("recorded_session_count", 0) ?: 0)
            put("videosRecordedOnDevice", sharedPrefs?.getInt("recorded_video_count", 0) ?: 0)
        }

        // Environment
        val environmentJson = JSONObject().apply {
            // Detection is delegated to the constructor-supplied provider and runs again on every
            // buildPayload call.
            put("environment", defaultEnvironmentProvider.detectEnvironment(context))
        }

        // Consolidate all parts into the main App Info JSON
        appInfoJson.apply {
            put("appKey", appKey)
            // Copying merges the groups flat, so the four device keys become top-level siblings of
            // appKey instead of a nested object.
            deviceInfoJson.keys().forEach { key -> put(key, deviceInfoJson[key]) }
            appSpecificInfoJson.keys().forEach { key -> put(key, appSpecificInfoJson[key]) }
            platformInfoJson.keys().forEach { key -> put(key, platformInfoJson[key]) }
            usageTrackingJson.keys().forEach { key -> put(key, usageTrackingJson[key]) }
            environmentJson.keys().forEach { key -> put(key, environmentJson[key]) }
        }
        return appInfoJson
    }
}
