/*
 * Creates the sink that receives encoded video for a config: an H264Writer on a raw file in
 * crash-safe mode, otherwise a MediaMuxerSink on the config's output file.
 */
package com.uxcam.internals;

import java.io.File;
import java.io.IOException;

public abstract class VideoSinkFactory {

    public static VideoSink create(VideoConfig encoderConfig, boolean crashSafe) throws IOException {
        File file = encoderConfig.outputFile;
        File parentFile = file.getParentFile();
        // Missing parent directories are created first; the result of mkdirs is ignored.
        if (parentFile != null && !parentFile.exists()) {
            parentFile.mkdirs();
        }
        if (crashSafe) {
            // Crash-safe mode writes to a raw file derived from the output file, not to the output
            // file itself; a null result throws IOException.
            File resolveRawOutput = CrashSafeFileWrapper.resolveRawOutput(file);
            if (resolveRawOutput == null) {
                throw new IOException("Failed to resolve raw H264 output file for crash-safe mode");
            }
            return new H264Writer(resolveRawOutput, encoderConfig.width, encoderConfig.height, encoderConfig.frameRate);
        }
        return new MediaMuxerSink(file);
    }
}
