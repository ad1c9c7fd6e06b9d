package com.uxcam.internals;

/**
 * Video file kinds of a crash-recovery record (see {@link VideoRecoveryState}) and the names
 * RecoveryNotifier stores for them.
 */
public final class VideoType {
    public static final int[] VALUES = {VideoRecoveryState.TYPE_RAW_H264, VideoRecoveryState.TYPE_MP4, VideoRecoveryState.TYPE_ZIP};

    public static String nameOf(int type) {
        switch (type) {
            case VideoRecoveryState.TYPE_RAW_H264:
                return "h264";
            case VideoRecoveryState.TYPE_ZIP:
                return "zip";
            default:
                return "mp4";
        }
    }
}
