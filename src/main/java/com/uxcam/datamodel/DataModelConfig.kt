package com.uxcam.datamodel

import org.json.JSONObject

/**
 * Process-wide settings and state of the SDK, read from Kotlin and (as static fields) from Java.
 * Values start at the SDK's defaults; the start, settings and session code update them.
 */
object DataModelConfig {
    // Session identity
    /** Local id of the session being verified or recorded, set when its verification starts. */
    @JvmField var currentSessionId: String? = null
    /** Local id of the session whose settings were applied. */
    @JvmField var sessionId: String? = null
    /** Folder name used for the screen video when no session id is known. */
    @JvmField var defaultSessionId: String = "default"
    @JvmField var sessionActive: Boolean = false
    @JvmField var initialized: Boolean = false

    // Start, opt-out and cancel requests
    /** 1 = opt out, 0 = opt in, -1 = nothing pending; SdkStarter persists and clears it. */
    @JvmField var optOutRequest: Int = -1
    /** Set by a cancel; the next stop consumes it instead of uploading. */
    @JvmField var cancelSession: Boolean = false
    @JvmField var cancelOnBackground: Boolean = false
    @JvmField var enabled: Boolean = true
    @JvmField var isEnabled: Boolean = true
    @JvmField var isNotTest: Boolean = true

    // Settings from verification
    @JvmField var settingPendingFlag: Boolean = false
    @JvmField var settingsFetched: Boolean = false
    @JvmField var isOfflineSession: Boolean = false
    @JvmField var recordingEnable: Boolean = true
    @JvmField var uploadDisabled: Boolean = false
    /** Log level from the settings; -1 until the settings give one. */
    @JvmField var logLevel: Int = -1
    /** Upload targets per file type (the verification's data.s3), when cached outside a session. */
    @JvmField var cachedS3Config: JSONObject? = null
    /** The verification's data.settings. */
    @JvmField var remoteSettings: JSONObject? = null
    @JvmField var buildIdentifier: String? = null
    @JvmField var envType: String? = null

    // Upload
    /** Monthly mobile-data limit in MB; 0 means no limit. */
    @JvmField var mobileDataLimitMb: Int = 0
    @JvmField var isOfflineModeEnabled: Boolean = false
    @JvmField var allowAnyNetwork: Boolean = false
    /** 1 = upload on unmetered networks only. */
    @JvmField var networkMode: Int = 0
    @JvmField var oldStorage: Boolean = false

    // Video
    @JvmField var videoEncryptionEnabled: Boolean = false
    /** Width in pixels the legacy video path derives its frame size from. */
    @JvmField var videoResolution: Int = 720
    /** Interval between captured frames in ms (300 ms = 3 fps). */
    @JvmField var captureIntervalMs: Int = 300
    @JvmField var frameIntervalMs: Long = 300L
    @JvmField var videoAvailable: Boolean = true
    @JvmField var videoFailureReason: String? = null
    /** Tick interval of the periodic session task in ms. */
    @JvmField var tickIntervalMs: Int = 1000

    // Screens and gestures
    /** Rage-tap thresholds: minimum taps, maximum interval in ms, maximum distance in mm. */
    @JvmField var gestureThresholds: IntArray = intArrayOf(3, 500, 10)
    @JvmField var screenActionsEnabled: Boolean = true
    @JvmField var waitForScreen: Boolean = true
    /** Percentage of the screen size the view roots are measured at. */
    @JvmField var rootViewMode: Int = 100
    @JvmField var excludedActivities: MutableList<String> = ArrayList()
    @JvmField var layoutLoopEnabled: Boolean = false
}
