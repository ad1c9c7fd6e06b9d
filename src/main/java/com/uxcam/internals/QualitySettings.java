/*
 * Immutable value type for one encoding quality step: frame rate, scale factor, bits per pixel per
 * frame and keyframe interval in seconds. equals, hashCode and toString are all defined over these
 * four fields, so instances can serve as map keys or be compared with preset entries.
 */
package com.uxcam.internals;

public final class QualitySettings {

    public final  double fps;

    public final double scaleFactor;

    public  final double bitsPerPixelPerFrame;

    public final int iFrameIntervalSec;

    public QualitySettings(double fps, double scaleFactor, double bitsPerPixelPerFrame, int iFrameIntervalSec) {
        this.fps = fps;
        this.scaleFactor = scaleFactor;
        this.bitsPerPixelPerFrame = bitsPerPixelPerFrame;
        this.iFrameIntervalSec = iFrameIntervalSec;
    }

    /**
     * Doubles are compared with Double.compare, so NaN equals NaN and 0.0 differs from -0.0, which
     * keeps equals consistent with Double.hashCode.
     */
    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof QualitySettings)) {
            return false;
        } else {
            QualitySettings that = (QualitySettings) other;
            if (Double.compare(this.fps, that.fps) != 0) {
                return false;
            } else if (Double.compare(this.scaleFactor, that.scaleFactor) != 0) {
                return false;
            } else if (Double.compare(this.bitsPerPixelPerFrame, that.bitsPerPixelPerFrame) != 0) {
                return false;
            } else {
                return this.iFrameIntervalSec == that.iFrameIntervalSec;
            }
        }
    }

    @Override
    public final int hashCode() {
        // Combines the fields in declaration order with the multiplier 31; equal objects always
        // hash equal because both methods use the same per-field rules.
        int result = Double.hashCode(this.fps);
        result = result * 31 + Double.hashCode(this.scaleFactor);
        result = result * 31 + Double.hashCode(this.bitsPerPixelPerFrame);
        result = result * 31 + Integer.hashCode(this.iFrameIntervalSec);
        return result;
    }

    @Override
    public final String toString() {
        return "QualitySettings(fps=" + this.fps + ", scaleFactor=" + this.scaleFactor + ", bitsPerPixelPerFrame=" + this.bitsPerPixelPerFrame + ", iFrameIntervalSec=" + this.iFrameIntervalSec + ')';
    }
}
