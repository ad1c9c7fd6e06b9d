/*
 * Records a video session's id, file path, container type code, whether encoding started and
 * whether it completed, and its start time. Every field is final and set once in the constructor.
 * toString turns the type code into a label and reports the age as the time elapsed since
 * startTime, worked out at the moment of the call.
 */
package com.uxcam.internals;

/**
 * Immutable value object representing the recovery state of a video session.
 */
public final class VideoRecoveryState {
    /**
     * Codes stored in videoType; any value other than 0 is kept as given, even one outside this
     * range.
     */
    public static final int TYPE_RAW_H264 = 1;
    public static final int TYPE_MP4 = 2;
    public static final int TYPE_ZIP = 3;

    public final String sessionId;
    public final String videoPath;
    public final int videoType;
    public final boolean encodingStarted;
    public final boolean encodingCompleted;
    /**
     * Compared with System.currentTimeMillis in toString, so it is treated as epoch milliseconds.
     */
    public final long startTime;

    public VideoRecoveryState(
            String sessionId,
            String videoPath,
            int videoType,
            boolean encodingStarted,
            boolean encodingCompleted,
            long startTime
    ) {
        this.sessionId = sessionId;
        this.videoPath = videoPath;
        // An unset type (0) defaults to MP4
        this.videoType = videoType == 0 ? TYPE_MP4 : videoType;
        this.encodingStarted = encodingStarted;
        this.encodingCompleted = encodingCompleted;
        this.startTime = startTime;
    }



    public boolean hasVideoPath() {
        // Both a null path and an empty path count as no path.
        return videoPath != null && !videoPath.isEmpty();
    }

    @Override
    public String toString() {
        String type;
        switch (videoType) {
            case TYPE_RAW_H264:
                type = "RAW_H264";
                break;
            case TYPE_MP4:
                type = "MP4";
                break;
            case TYPE_ZIP:
                type = "ZIP";
                break;
            default:
                // Any unknown code, such as 7, prints as the text null.
                type = "null";
        }
        return "VideoRecoveryState{" +
                "sessionId='" + sessionId + '\'' +
                ", videoPath='" + videoPath + '\'' +
                ", videoType=" + type +
                ", encodingStarted=" + encodingStarted +
                ", encodingCompleted=" + encodingCompleted +
                ", age=" + (System.currentTimeMillis() - startTime) + "ms" +
                '}';
    }
}
