/*
 * Holds the encoder settings for a video session and rejects out-of-range values at construction.
 */
package com.uxcam.internals

/**
 * Complete video session configuration. Immutable; validated on construction.
 */
internal data class VideoSessionConfig(
    val quality: Int,
    val fps: Double,
    val profile: Int,
    val width: Int,
    val height: Int,
    val bitrate: Int,
    val iFrameIntervalSec: Int,
    val mime: String,
    val encoderBackend: EncoderBackend,
    val deviceType: DeviceType
) {
    /**
     * Each require throws IllegalArgumentException with the message shown, so an invalid config is
     * never created; copy() runs the same checks. profile, encoderBackend and deviceType are not
     * checked.
     */
    init {
        require(quality in 1..5) { "videoQuality must be between 1 and 5, got $quality" }
        require(fps > 0) { "frameRate must be positive, got $fps" }
        require(width > 0) { "width must be positive, got $width" }
        require(height > 0) { "height must be positive, got $height" }
        require(bitrate > 0) { "bitrate must be positive, got $bitrate" }
        require(iFrameIntervalSec > 0) { "iFrameIntervalSec must be positive, got $iFrameIntervalSec" }
        require(mime.isNotBlank()) { "mime must not be blank" }
    }

    /**
     * Bitrate is shown in whole kbps using integer division: 2,500,000 becomes 2500kbps and 1,999
     * becomes 1kbps. profile and deviceType are left out.
     */
    override fun toString(): String {
        return "VideoSessionConfig(quality=$quality, fps=$fps, " +
            "resolution=${width}x$height, bitrate=${bitrate / 1000}kbps, " +
            "iFrame=${iFrameIntervalSec}s, codec=$mime, backend=$encoderBackend)"
    }
}
