package com.uxcam.internals;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Names and checks the crash-safe raw H.264 file that stands beside a recording's MP4 while the
 * crash_safe_video flag is on: screen.mp4 records into screen.h264, which {@link Remuxer} turns
 * into the MP4 afterwards, also after a crash.
 */
public final class CrashSafeFileWrapper {
    public static final String RAW_EXTENSION = ".h264";

    /**
     * The raw file that replaces the given output file, or null when none can be named.
     */
    public static File wrap(File output) {
        return resolveRawOutput(output);
    }

    public static File resolveRawOutput(File output) {
        if (output == null) {
            return null;
        }
        if (isUsable(output)) {
            return output;
        }
        String name = output.getName();
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        return new File(output.getParentFile(), base + RAW_EXTENSION);
    }

    /**
     * True for a file named as a crash-safe raw recording.
     */
    public static boolean isUsable(File file) {
        return file != null && file.getName().endsWith(RAW_EXTENSION);
    }

    /**
     * True for an existing raw recording that starts with the raw header, so it can be remuxed.
     */
    public static boolean isValid(File file) {
        if (!isUsable(file) || !file.isFile() || file.length() < AvcFileWriter.HEADER_BYTES.length) {
            return false;
        }
        byte[] head = new byte[AvcFileWriter.HEADER_BYTES.length];
        try (InputStream in = new FileInputStream(file)) {
            int read = 0;
            while (read < head.length) {
                int n = in.read(head, read, head.length - read);
                if (n < 0) {
                    return false;
                }
                read += n;
            }
        } catch (IOException e) {
            return false;
        }
        return java.util.Arrays.equals(head, AvcFileWriter.HEADER_BYTES);
    }
}
