package com.uxcam.internals

/**
 * Wrapper for a JSON key.
 */
class JsonKey(val jsonKey: String)
