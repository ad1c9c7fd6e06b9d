/*
 * Takes a session's verified settings and pushes them, in a fixed order inside applySettings, into
 * the shared DataModelConfig state, the preferences store, the session folder and the recording
 * components. When a backend session id is present, it is saved to the session folder and forms
 * the key of the cached verification response. Offline settings are keyed by a hash of the last
 * known app key. RecordingComponents.INSTANCE is created wherever it is first needed, and its
 * event dispatcher and debug log uploader are built once and then reused. The three helper methods
 * and some steps log and swallow their own failures; any other failure is logged and rethrown.
 */
package com.uxcam.internals

import android.content.Context
import com.uxcam.ErrorFormatter
import com.uxcam.ServiceHandler
import com.uxcam.datamodel.DataModelConfig
import com.uxcam.screenaction.di.ScreenActionModule
import com.uxcam.screenaction.log.Verbose
import com.uxcam.screenaction.utils.FilePath
import com.uxcam.screenshot.di.ScreenshotModule
import java.io.File
import org.json.JSONObject

/**
 * Applies verified session settings to the SDK components.
 */
internal class SettingsApplier(val context: Context, val sessionRepository: SessionTracker, val serviceHandler: ServiceHandler) {

    fun applySettings(sessionContext: SessionContext) {
        val verifiedSettings = sessionContext.verifiedSettings
        val sessionId = verifiedSettings.sessionId
        // A null backend id only changes this log text; later steps check it separately and skip
        // what needs it.
        val logPrefix = sessionId ?: "N/A (cache fallback)"
        Verbose.i("Applying verified settings for session: $logPrefix", Verbose.LogTag.SESSION)

        try {
            // Step 1: Reset settings flags and store the local session id
            DataModelConfig.settingPendingFlag = false
            DataModelConfig.settingsFetched = false
            // This is the local id, not the backend one. It must be set here, before
            // cacheVerificationResponse and the debug log lookup read DataModelConfig.sessionId.
            DataModelConfig.sessionId = sessionContext.localSessionId

            // Step 2: Extract settings from raw response
            val rawSettings = verifiedSettings.rawSettings
            // A missing raw settings object or a missing key both give false.
            DataModelConfig.isOfflineSession = rawSettings?.optBoolean("offlineSession") ?: false
            // The log level is stored globally and also handed to EventLogger along with the
            // context.
            verifiedSettings.logLevel?.let { logLevel ->
                val logLevelInt = logLevel.toInt()
                DataModelConfig.logLevel = logLevelInt
                EventLogger.applyLogLevel(context, logLevelInt)
            }

            // Step 3: Save backend session ID
            if (!sessionId.isNullOrEmpty()) {
                // saveSessionIdToFolder catches its own errors, so a failed save does not stop the
                // remaining steps.
                saveSessionIdToFolder(sessionContext.sessionFolder, sessionId)
                Verbose.i("[SETTINGS_APPLY] BackendSessionId saved: $sessionId", Verbose.LogTag.SESSION)
            } else {
                Verbose.w("[SETTINGS_APPLY] No sessionId available (cache fallback mode) - sessionId will be obtained before upload", Verbose.LogTag.SESSION)
            }

            // Step 4: Cache verification response
            if (rawSettings != null && !sessionId.isNullOrEmpty()) {
                cacheVerificationResponse(sessionId, rawSettings)
            }

            // Step 5: Cache offline settings
            rawSettings?.let { cacheOfflineSettings(it) }

            // sdkState keeps the value 2 only until step 9 sets it to 5, so it covers the dispatch
            // and upload steps in between.
            if (!verifiedSettings.recordingEnabled) {
                sessionRepository.sdkState = 2
            }

            // Step 6: Dispatch the raw settings
            if (rawSettings != null) {
                // The same create-on-first-use check is repeated in steps 7 and 10, so each block
                // works even if it runs alone.
                if (RecordingComponents.INSTANCE == null) {
                    RecordingComponents.INSTANCE = RecordingComponents(ScreenshotModule.getInstance(), ScreenActionModule.getInstance())
                }
                val components = RecordingComponents.INSTANCE!!
                var eventDispatcher = components.eventDispatcher
                // The dispatcher is built once from the occlusion decision repository and stored
                // on the shared components for later calls.
                if (eventDispatcher == null) {
                    components.screenshotModule.getOcclusionRulesRepository()
                    val occlusionDecisionRepository = components.screenshotModule.getOcclusionDecisionRepository()
                    eventDispatcher = EventDispatcher(occlusionDecisionRepository)
                    components.eventDispatcher = eventDispatcher
                }
                // The dispatch may receive a null sessionId in cache fallback mode.
                SettingsDispatch(rawSettings, context, eventDispatcher, serviceHandler, sessionId).run()
            }

            // Step 7: Upload debug logs
            try {
                val xmlFileUploader = ModularUploader(NetworkManager(), FileUtils(), DataUsageTracker(NetworkManager()), EmptyMarker(), uploadListener = null, Singletons.getInstance(), JsonContainer())
                val remoteSettings = DataModelConfig.remoteSettings
                // Logs are uploaded only when the remote settings contain an sdklogs key; that
                // key's value is never read.
                if (remoteSettings != null && remoteSettings.has("sdklogs")) {
                    val rootDir = File(FilePath.getRootUrl(true))
                    // Logs are looked up by the local session id set in step 1.
                    val logFiles = SessionLogFinder.findDebugLogs(rootDir, DataModelConfig.sessionId)
                    for (logFile in logFiles) {
                        if (RecordingComponents.INSTANCE == null) {
                            RecordingComponents.INSTANCE = RecordingComponents(ScreenshotModule.getInstance(), ScreenActionModule.getInstance())
                        }
                        val components = RecordingComponents.INSTANCE!!
                        var provider = components.debugLogUploader
                        // The uploader is built on first need and reused for every later file and
                        // call.
                        if (provider == null) {
                            provider = DebugLogUploader(components.logUploadClientLazy.value, LogPayloadBuilder())
                            components.debugLogUploader = provider
                        }
                        provider.upload(logFile)
                    }
                }
            } catch (e: Exception) {
                // A failure stops the remaining log files but not the rest of applySettings.
                Verbose.debugW("Failed to upload debug logs: ${e.message}")
            }

            // Sessions left from earlier runs (a crashed one's video among them) are recovered and
            // uploaded now that the upload targets are known.
            SessionUploadManager.getInstance().enqueueResumeUploads()

            // Step 8: Check recording flag
            if (!verifiedSettings.recordingEnabled) {
                // Turning recording off also turns uploads off.
                DataModelConfig.recordingEnable = false
                DataModelConfig.uploadDisabled = true
            }

            // Step 9: Set initialization counter
            sessionRepository.sdkState = 5

            // Step 10: Initialize screen tagging coordinator
            try {
                if (RecordingComponents.INSTANCE == null) {
                    RecordingComponents.INSTANCE = RecordingComponents(ScreenshotModule.getInstance(), ScreenActionModule.getInstance())
                }
                val components = RecordingComponents.INSTANCE!!
                val coordinator = components.getScreenTaggingCoordinator()
                // Each apply bumps resumeTime and uses it as the session generation. For example,
                // if resumeTime was 3, it becomes 4. The coordinator is then reset to generation 4
                // before its pending requests are flushed with that same number.
                val sessionGeneration = (sessionRepository.resumeTime + 1L)
                sessionRepository.resumeTime = sessionGeneration
                coordinator.resetSession(sessionGeneration)
                coordinator.flushPendingRequests(sessionGeneration)
                Verbose.debugD("Screen tagging coordinator initialized for epoch $sessionGeneration")
            } catch (e: Exception) {
                // A tagging setup failure is logged only, so settings are still reported as
                // applied.
                Verbose.debugE("Failed to initialize screen tagging coordinator: ${e.message}")
            }

            Verbose.i("Settings applied successfully", Verbose.LogTag.SESSION)
        } catch (e: Exception) {
            Verbose.debugE(ErrorFormatter.format(e, StringBuilder("Failed to apply settings: ")))
            // The error is rethrown so the caller sees it; steps already completed are not rolled
            // back.
            throw e
        }
    }

    /**
     * Caches the verification response and a session entry.
     */
    fun cacheVerificationResponse(sessionId: String, responseJson: JSONObject) {
        try {
            val preferencesStore = PreferencesStore(context)
            // For example, backend id abc gives the key verification_response_abc.
            val cacheKey = "verification_response_$sessionId"
            preferencesStore.putString(cacheKey, responseJson.toString())

            val cacheEntry = JSONObject().apply {
                val appKeys = KnownAppKeys.load()
                // The last entry of the known app keys is taken as current. With an empty list,
                // null is passed, and org.json's put then leaves the appKey key out.
                put("appKey", if (appKeys.isEmpty()) null else appKeys[appKeys.size - 1])
                // This holds the local session id set in step 1, not the backend id used as the
                // key.
                put("sessionId", DataModelConfig.sessionId)
                put("timestamp", System.currentTimeMillis())
            }
            // A second entry is stored under the bare backend session id as its key.
            preferencesStore.putString(sessionId, cacheEntry.toString())

            Verbose.debugD("[SETTINGS_APPLY] Cached response for sessionId: $sessionId")
        } catch (e: Exception) {
            Verbose.debugE(ErrorFormatter.format(e, StringBuilder("[SETTINGS_APPLY] Failed to cache response: ")))
        }
    }

    /**
     * Caches the settings and misc sections as an offline settings payload.
     */
    fun cacheOfflineSettings(rawSettings: JSONObject) {
        try {
            // Without a data object, nothing is cached.
            val data = rawSettings.optJSONObject("data")
            if (data != null) {
                // Only the settings and misc sections are copied, and a missing one is simply left
                // out. The stored value keeps the input's shape: {"data":{"settings":…,"misc":…}}.
                val offlinePayload = JSONObject().apply {
                    val settings = data.optJSONObject("settings")
                    if (settings != null) put("settings", settings)
                    val misc = data.optJSONObject("misc")
                    if (misc != null) put("misc", misc)
                }
                val persistedPayload = JSONObject().apply {
                    put("data", offlinePayload)
                }
                val appKeys = KnownAppKeys.load()
                val appKey: String? = if (appKeys.isEmpty()) null else appKeys[appKeys.size - 1]
                // With no known app key there is no cache key, so the payload is dropped.
                if (!appKey.isNullOrEmpty()) {
                    val preferencesStore = PreferencesStore(context)
                    // The key uses String.hashCode, which can be negative, giving keys such as
                    // settings_-1234.
                    preferencesStore.putString("settings_${appKey.hashCode()}", persistedPayload.toString())
                    Verbose.debugD("[SETTINGS_APPLY] Cached offline settings payload for appKey")
                }
            }
        } catch (e: Exception) {
            Verbose.debugE(ErrorFormatter.format(e, StringBuilder("[SETTINGS_APPLY] Failed to cache offline settings payload: ")))
        }
    }

    companion object {
        /**
         * JvmStatic lets Java callers use this without an instance.
         */
        @JvmStatic
        fun saveSessionIdToFolder(sessionFolder: File, backendSessionId: String) {
            try {
                val uploadManager = SessionUploadManager.getInstance()
                // The folder's name serves as the local session key, passed along with the folder
                // itself.
                uploadManager.sessionStore.saveBackendSessionId(sessionFolder.name, backendSessionId, sessionFolder)
                Verbose.debugD("[SETTINGS_APPLY] Backend sessionId saved to folder: ${sessionFolder.name}")
            } catch (e: Exception) {
                Verbose.debugE(ErrorFormatter.format(e, StringBuilder("[SETTINGS_APPLY] Failed to save backend sessionId: ")))
            }
        }
    }
}
