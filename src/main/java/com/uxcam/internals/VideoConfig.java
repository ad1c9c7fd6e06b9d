/*
 * Immutable snapshot of a VideoConfigBuilder, taken field by field at construction, so later
 * changes to the builder do not reach an existing config.
 */
package com.uxcam.internals;

import java.io.File;

public final class VideoConfig {
    public final int width;
    public final int height;
    public final int bitRate;
    public final int frameRate;
    public final int iFrameIntervalSec;
    public final String mimeType;
    public final int timeoutMillis;
    public final File outputFile;
    public final boolean encrypted;

    /**
     * The builder must be non-null; outputFile and mimeType are the builder's own references,
     * assigned without copying.
     */
    public VideoConfig(VideoConfigBuilder config) {
        width = config.width;
        height = config.height;
        bitRate = config.bitRate;
        frameRate = config.frameRate;
        iFrameIntervalSec = config.iFrameIntervalSec;
        mimeType = config.mimeType;
        outputFile = config.outputFile;
        timeoutMillis = config.timeoutMillis;
        encrypted = config.encrypted;
    }
}
