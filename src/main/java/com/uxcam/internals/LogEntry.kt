/*
 * Holds one log record and renders it as a JSON string through toString, adding a fixed SDK
 * version and platform code. equals and hashCode cover the constructor fields. hashCode also mixes
 * in platform, which is the same constant for every entry, so equal entries still get equal
 * hashes.
 */
package com.uxcam.internals

import org.json.JSONObject

class LogEntry(
    private val date: String,
    private val tag: String,
    private val deviceID: String,
    private val logLevel: String,
    private val timeline: Float,
    private val screen: String,
    private val lastSessionID: String,
    private val sessionID: String,
    private val params: JSONObject,
    private val time: Long,
    private val osVersion: String,
    private val deviceModel: String,
    private val appVersion: String,
    private val appPackage: String
) {
    /**
     * These values are not passed in, so every entry reports the same SDK version and platform
     * code 1.
     */
    private val sdkVersion: String = "3.8.12"
    private val platform: Int = 1

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LogEntry) return false

        if (date != other.date) return false
        if (tag != other.tag) return false
        if (deviceID != other.deviceID) return false
        if (logLevel != other.logLevel) return false
        // The float is compared with compareTo rather than !=, which makes NaN match NaN and makes
        // 0.0f differ from -0.0f. This agrees with the float hash used in hashCode.
        if (timeline.compareTo(other.timeline) != 0) return false
        if (screen != other.screen) return false
        if (lastSessionID != other.lastSessionID) return false
        if (sessionID != other.sessionID) return false
        if (params != other.params) return false
        if (time != other.time) return false
        if (sdkVersion != other.sdkVersion) return false
        if (osVersion != other.osVersion) return false
        if (deviceModel != other.deviceModel) return false
        if (appVersion != other.appVersion) return false
        return appPackage == other.appPackage
    }

    override fun hashCode(): Int {
        // Folds each field into the result with a multiplier of 31, and Int overflow simply wraps.
        // For example, two fields hashing to 2 and 3 give (0*31+2)*31+3 = 65.
        var result = 0
        result = result * 31 + date.hashCode()
        result = result * 31 + tag.hashCode()
        result = result * 31 + deviceID.hashCode()
        result = result * 31 + logLevel.hashCode()
        result = result * 31 + timeline.hashCode()
        result = result * 31 + screen.hashCode()
        result = result * 31 + lastSessionID.hashCode()
        result = result * 31 + sessionID.hashCode()
        result = result * 31 + params.hashCode()
        result = result * 31 + time.hashCode()
        result = result * 31 + platform.hashCode()
        result = result * 31 + sdkVersion.hashCode()
        result = result * 31 + osVersion.hashCode()
        result = result * 31 + deviceModel.hashCode()
        result = result * 31 + appVersion.hashCode()
        result = result * 31 + appPackage.hashCode()
        return result
    }

    override fun toString(): String {
        // The output writes osVersion under the key os and appPackage under bundleIdentifier.
        // params is nested as a JSON object rather than as a string.
        val json = JSONObject()
        json.put("date", date)
        json.put("timeline", timeline)
        json.put("logLevel", logLevel)
        json.put("tag", tag)
        json.put("params", params)
        json.put("deviceID", deviceID)
        json.put("sessionID", sessionID)
        json.put("screen", screen)
        json.put("platform", platform)
        json.put("sdkVersion", sdkVersion)
        json.put("deviceModel", deviceModel)
        json.put("time", time)
        json.put("appVersion", appVersion)
        json.put("os", osVersion)
        json.put("bundleIdentifier", appPackage)
        return json.toString()
    }
}
