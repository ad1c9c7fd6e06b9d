package com.uxcam.internals

/**
 * Default factory that creates a [JsonKey] from a key.
 */
internal object ExtractionKeyFactory : (String) -> JsonKey {
    /**
     * Each call builds a new JsonKey that wraps the given key unchanged.
     */
    override fun invoke(key: String): JsonKey {
        return JsonKey(key)
    }
}
