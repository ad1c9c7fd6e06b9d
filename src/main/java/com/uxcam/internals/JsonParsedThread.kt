package com.uxcam.internals

import org.json.JSONArray

/** Parsed thread representation: the [threads] array and the [topOfStack] text. */
data class JsonParsedThread(@JvmField val threads: JSONArray, @JvmField val topOfStack: String)
