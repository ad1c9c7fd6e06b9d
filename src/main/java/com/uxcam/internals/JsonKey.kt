package com.uxcam.internals

/**
 * Wrapper for a JSON key.
 */
internal class JsonKey(val jsonKey: String)
