package com.uxcam.screenshot.viewocclusion

/**
 * Who marked a view as sensitive.
 */
enum class Source {
    MANUAL
}
