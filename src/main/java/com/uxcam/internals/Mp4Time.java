package com.uxcam.internals;

public final class Mp4Time {
    /**
     * Java time in milliseconds to MP4 time: seconds since 1904-01-01.
     */
    public static int toSeconds(long millis) {
        return (int) (millis / 1000 + 2082844800L);
    }
}
