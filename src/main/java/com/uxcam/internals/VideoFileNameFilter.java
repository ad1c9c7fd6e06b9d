package com.uxcam.internals;

import com.uxcam.screenaction.utils.FilePath;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the names that FilePath.isVideoFile approves; the directory argument is ignored.
 */
public final class VideoFileNameFilter implements FilenameFilter {
    @Override // java.io.FilenameFilter
    public final boolean accept(File file, String str) {
        return FilePath.isVideoFile(str);
    }
}
