package com.uxcam.internals

import android.content.Context
import android.graphics.Rect
import com.uxcam.screenaction.utils.Util
import com.uxcam.screenshot.utils.DeviceInfo
import com.uxcam.screenshot.utils.ScreenshotBitmapCalculator
import kotlin.math.min

/**
 * Creates a VideoSessionConfig for the given quality level, using level 3
 * when the level is outside 1..5.
 */
internal class VideoConfigFactory(
    private val context: Context,
    private val codecSelector: EncoderSelector
) {
    /**
     * Always returns a config; throws if the codec selector returns a null backend.
     */
    fun createVideoConfig(qualityIndex: Int): VideoSessionConfig {
        // Validate and extract quality level (support 1-5 range)
        val level = if (qualityIndex in 1..5) qualityIndex else 3
        // An empty Rect is passed to the calculator; its result is checked for non-positive sizes
        // below.
        val rect = Rect()

        // Detect device type for quality preset selection
        val isTablet = DeviceInfo.isTablet(context)
        val deviceType = if (isTablet) DeviceType.TABLET else DeviceType.MOBILE

        // Encoder backend chosen by the codec selector
        val encoderBackend = codecSelector.selectBackend()!!

        // level is already within 1..5 here, so this equals level; subtracting 1 gives an index
        // 0..4 into the preset arrays.
        val qualityLevel = if (level in 1..5) level else 3
        // Tablets take their preset from highQualityPresets, phones from lowQualityPresets, at the
        // same index.
        val quality = when (deviceType) {
            DeviceType.TABLET -> QualityPresets.highQualityPresets[qualityLevel - 1]
            DeviceType.MOBILE -> QualityPresets.lowQualityPresets[qualityLevel - 1]
        }

        val dimensions = ScreenshotBitmapCalculator.compute(
            context,
            rect,
            quality.scaleFactor
        )

        var calculatedWidth = dimensions.bitmapWidth
        var calculatedHeight = dimensions.bitmapHeight

        // Short side of the device screen scaled by the preset, at least 128
        val deviceResolution = DeviceInfo.getDeviceResolution(context)
        val deviceShortest = min(deviceResolution.x, deviceResolution.y)
        // For example, a 1080 px short side at scale 0.5 gives 540; anything under 128 becomes
        // 128.
        val shortSide = (deviceShortest * quality.scaleFactor).toInt()
            .coerceAtLeast(128)

        // If the calculator gives no usable size, the width comes from shortSide and the height
        // from a 16:9 ratio. For example, width 352 gives 352 * 16 / 9 = 625 before rounding.
        if (calculatedWidth <= 0 || calculatedHeight <= 0) {
            calculatedWidth = Util.getDivisibleBySixteenInt(shortSide.coerceAtLeast(1))
            calculatedHeight = Util.getDivisibleBySixteenInt((calculatedWidth * 16f / 9f).toInt().coerceAtLeast(1))
        }

        // Round to multiples of 16 for codec alignment
        val encodedWidth = Util.getDivisibleBySixteenInt(calculatedWidth)
        val encodedHeight = Util.getDivisibleBySixteenInt(calculatedHeight)

        // Bitrate: pixels per frame × fps × bits per pixel per frame, at least 50 000
        val bitrate = ((encodedWidth * encodedHeight).toDouble() * quality.fps * quality.bitsPerPixelPerFrame)
            .toInt()
            .coerceAtLeast(50_000)

        val config = VideoSessionConfig(
            quality = level,
            fps = quality.fps,
            profile = shortSide,
            width = encodedWidth,
            height = encodedHeight,
            bitrate = bitrate,
            iFrameIntervalSec = quality.iFrameIntervalSec,
            mime = "video/avc",
            encoderBackend = encoderBackend,
            deviceType = deviceType,
        )

        return config
    }
}
