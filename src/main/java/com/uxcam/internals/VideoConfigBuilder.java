/*
 * Mutable holder of video settings with defaults, read once by the VideoConfig constructor.
 */
package com.uxcam.internals;

import java.io.File;

public final class VideoConfigBuilder {
    /**
     * Width and height have no default and stay zero unless set.
     */
    public int width;
    public int height;

    public int bitRate = 150_000;

    public int frameRate = 1;

    public int iFrameIntervalSec = 10;

    public String mimeType = "video/avc";

    public int timeoutMillis = 1000;

    public File outputFile;

    public boolean encrypted = false;
}
