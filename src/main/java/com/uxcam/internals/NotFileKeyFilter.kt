package com.uxcam.internals

/**
 * Predicate accepting every key except `"file"`.
 */
internal val NotFileKeyFilter: (k: String) -> Boolean = { k -> k != "file" }
