package com.uxcam.internals

/**
 * Feature flag lookup with runtime overrides and built-in defaults.
 */
object FeatureFlags {

    // Feature flag keys
    const val ATOMIC_FILE_OPERATIONS = "atomic_file_operations"
    /**
     * isEnabled checks flagCache first, then defaultFlags. A key found in neither reads as
     * disabled.
     */
    const val THREAD_SAFE_VIDEO_HANDLER = "thread_safe_video_handler"
    const val SMART_UPLOAD_QUEUE = "smart_upload_queue"
    const val MODULAR_FILE_PROCESSOR = "modular_file_processor"
    /**
     * Gates MemoryManagementInitializer. It is on by default unless flagCache holds false for this
     * key.
     */
    const val UNIFIED_MEMORY_MANAGEMENT = "unified_memory_management"
    const val ENHANCED_SESSION_BUNDLER = "enhanced_session_bundler"
    const val CANCEL_GATEWAY_ENABLED = "cancel_gateway_enabled"
    const val SESSION_STATE_MANAGER = "session_state_manager"
    const val SELF_HEALING_ENABLED = "self_healing_enabled"
    const val AUTO_RECOVERY = "auto_recovery"
    const val ADVANCED_TELEMETRY = "advanced_telemetry"
    const val STREAMING_ENCRYPTION = "streaming_encryption"

    // Default feature flags configuration; any other flag is disabled
    private val defaultFlags = mapOf(
        ATOMIC_FILE_OPERATIONS to true,
        THREAD_SAFE_VIDEO_HANDLER to true,
        SMART_UPLOAD_QUEUE to true,
        MODULAR_FILE_PROCESSOR to true,
        UNIFIED_MEMORY_MANAGEMENT to true,
        ENHANCED_SESSION_BUNDLER to true,
        CANCEL_GATEWAY_ENABLED to true,
        SESSION_STATE_MANAGER to true,
        SELF_HEALING_ENABLED to true,
        AUTO_RECOVERY to true,
        ADVANCED_TELEMETRY to true,
        STREAMING_ENCRYPTION to true
    )

    // Runtime feature flag overrides
    @JvmField
    val flagCache = LinkedHashMap<String, Boolean>()

    /**
     * Check if a feature flag is enabled
     * @param flag Feature flag key
     * @return true if enabled, false otherwise
     */
    @JvmStatic
    fun isEnabled(flag: String): Boolean {
        // Check overrides first
        flagCache[flag]?.let { return it }

        // Return default value
        return defaultFlags[flag] ?: false
    }
}
