/*
 * Holds app identity and SDK details; the SDK version fields default to constants.
 */
package com.uxcam.internals

data class AppInfo(
    val packageName: String,
    val appVersion: String,
    val buildIdentifier: String?,
    val sdkVersion: String = "3.8.12",
    val sdkVersionNumber: Int = 629,
    val frameworkType: String? = null
)
