/*
 * Two ordered arrays of QualitySettings presets; the high and low arrays hold identical entries in
 * the same order.
 */
package com.uxcam.internals;

public abstract class QualityPresets {

    /**
     * Entries are not sorted by quality, since the last has the smallest scale and bit density.
     * The arrays are public and mutable, so replacing an element affects every reader.
     */
    public static final QualitySettings[] highQualityPresets = {
        new QualitySettings(0.5d, 0.4d, 0.04d, 10),
        new QualitySettings(0.5d, 0.5d, 0.06d, 8),
        new QualitySettings(1.0d, 0.6d, 0.08d, 6),
        new QualitySettings(1.0d, 0.8d, 0.12d, 5),
        new QualitySettings(0.5d, 0.2d, 0.03d, 10)
    };

    public static final QualitySettings[] lowQualityPresets = {
        new QualitySettings(0.5d, 0.4d, 0.04d, 10),
        new QualitySettings(0.5d, 0.5d, 0.06d, 8),
        new QualitySettings(1.0d, 0.6d, 0.08d, 6),
        new QualitySettings(1.0d, 0.8d, 0.12d, 5),
        new QualitySettings(0.5d, 0.2d, 0.03d, 10)
    };
}
