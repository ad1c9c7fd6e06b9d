/*
 * Immutable holder pairing a file with flags for whether it crashed and whether it has video.
 */
package com.uxcam.internals;

import java.io.File;

public final class FileRecord {
    public final boolean isCrashed;
    public final File file;
    public final boolean hasVideo;
    public FileRecord (boolean isCrashed, File file, boolean hasVideo) {
        this.isCrashed = isCrashed;
        this.file = file;
        this.hasVideo = hasVideo;
    }
}
